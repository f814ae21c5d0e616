/*
 * Animates message list items by handing each RecyclerView callback to one of two slide-in
 * delegates, chosen by view type: type 0 goes to receiveAnimator, which slides in from the left,
 * and every other type goes to sendAnimator, which slides in from the right. Both delegates read
 * and write the single minimum field, so added items on either side are staggered from one shared
 * anchor position. Delegate finish events are forwarded to this outer animator. Pending work,
 * ending animations and the running state cover both delegates, and the duration setters keep all
 * three animators in step.
 */
package com.zenrilor.messaging.ui.messagelist;

import android.view.animation.OvershootInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import jp.wasabeef.recyclerview.animators.SlideInLeftAnimator;
import jp.wasabeef.recyclerview.animators.SlideInRightAnimator;

public class MessageAnimator extends RecyclerView.ItemAnimator {

    SlideInLeftAnimator receiveAnimator;
    SlideInRightAnimator sendAnimator;
    /**
     * Anchor adapter position for the add stagger, where -1 means unset and the first added holder
     * then becomes the anchor. Nothing in this class sets it back to -1, so after that it changes
     * only through mostRecentMinimum.
     */
    int minimum = -1;

    public MessageAnimator() {
        super();

        // Inside the anonymous delegates, this names the delegate itself, so ref is kept to send
        // finish events to the outer animator instead.
        final MessageAnimator ref = this;

        sendAnimator = new SlideInRightAnimator(new OvershootInterpolator(1f)) {
            /**
             * Delays each added item by its distance from the last minimum position.
             */
            @Override
            protected void animateAddImpl(RecyclerView.ViewHolder holder) {
                // The library's own add delay can't be overridden, so the slide-in is started
                // here with the staggered delay below.
                holder.itemView.animate().translationX(0f).setDuration(getAddDuration())
                        .setInterpolator(getInterpolator()).setListener(new DefaultAddAnimatorListener(holder))
                        .setStartDelay(staggeredAddDelay(holder)).start();
            }

            // The delay grows by a quarter of the add duration for each position away from the
            // anchor, in either direction. For example, with an add duration of 120 ms and an
            // anchor of 5, a holder at 8 gives |3 * 120 / 4| = 90 ms, and the holder at 5 starts
            // at once.
            long staggeredAddDelay(RecyclerView.ViewHolder holder) {
                // If the holder has no binding adapter position, getBindingAdapterPosition returns
                // -1, so the anchor stays unset and the next add sets it instead.
                if(minimum == -1){
                    minimum = holder.getBindingAdapterPosition();
                }
                return Math.abs(((holder.getBindingAdapterPosition() - lastMinPos())) * getAddDuration()/4);
            }

            @Override
            public void onAnimationFinished(RecyclerView.ViewHolder viewHolder) {
                super.onAnimationFinished(viewHolder);
                // The delegates are never set on a RecyclerView here, so the holder is reported
                // through the outer animator, whose listener RecyclerView uses.
                ref.dispatchAnimationFinished(viewHolder);
            }

            @Override
            public void onRemoveFinished(RecyclerView.ViewHolder item) {
                super.onRemoveFinished(item);
                ref.dispatchAnimationFinished(item);

            }

            @Override
            public void onMoveFinished(RecyclerView.ViewHolder item) {
                super.onMoveFinished(item);
                ref.dispatchAnimationFinished(item);

            }

        };
        // Mirrors the send delegate apart from the slide direction, so keep the two
        // staggeredAddDelay bodies alike or the two sides will stagger differently.
        receiveAnimator = new SlideInLeftAnimator(new OvershootInterpolator(1f)) {
            /**
             * Delays each added item by its distance from the last minimum position.
             */
            @Override
            protected void animateAddImpl(RecyclerView.ViewHolder holder) {
                // The library's own add delay can't be overridden, so the slide-in is started
                // here with the staggered delay below.
                holder.itemView.animate().translationX(0f).setDuration(getAddDuration())
                        .setInterpolator(getInterpolator()).setListener(new DefaultAddAnimatorListener(holder))
                        .setStartDelay(staggeredAddDelay(holder)).start();
            }

            long staggeredAddDelay(RecyclerView.ViewHolder holder) {
                if(minimum == -1){
                    minimum = holder.getBindingAdapterPosition();
                }
                return Math.abs(((holder.getBindingAdapterPosition() - lastMinPos())) * getAddDuration()/4);
            }

            @Override
            public void onAnimationFinished(RecyclerView.ViewHolder viewHolder) {
                super.onAnimationFinished(viewHolder);
                ref.dispatchAnimationFinished(viewHolder);
            }

            @Override
            public void onRemoveFinished(RecyclerView.ViewHolder item) {
                super.onRemoveFinished(item);
                ref.dispatchAnimationFinished(item);

            }

            @Override
            public void onMoveFinished(RecyclerView.ViewHolder item) {
                super.onMoveFinished(item);
                ref.dispatchAnimationFinished(item);

            }

        };

    }

    /**
     * Moves the stagger anchor for both delegates, and it must be called before the adds are
     * started, because each delay is computed when its slide starts.
     */
    public void mostRecentMinimum(final int pos){
        this.minimum = pos;
    }

    public int lastMinPos(){
        return minimum;
    }


    @Override
    public boolean animateDisappearance(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ItemHolderInfo preLayoutInfo, @Nullable ItemHolderInfo postLayoutInfo) {
        // Any view type other than 0 is routed to sendAnimator, including any new type added
        // later.
        if(viewHolder.getItemViewType() != 0){
            return sendAnimator.animateDisappearance(viewHolder, preLayoutInfo, postLayoutInfo);
        }
        return receiveAnimator.animateDisappearance(viewHolder, preLayoutInfo, postLayoutInfo);
    }

    @Override
    public boolean animateAppearance(@NonNull RecyclerView.ViewHolder viewHolder, @Nullable ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
        if(viewHolder.getItemViewType() != 0){
            return sendAnimator.animateAppearance(viewHolder, preLayoutInfo, postLayoutInfo);
        }
        return receiveAnimator.animateAppearance(viewHolder, preLayoutInfo, postLayoutInfo);
    }

    @Override
    public boolean animatePersistence(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
        if(viewHolder.getItemViewType() != 0){
            return sendAnimator.animatePersistence(viewHolder, preLayoutInfo, postLayoutInfo);
        }
        return receiveAnimator.animatePersistence(viewHolder, preLayoutInfo, postLayoutInfo);
    }

    @Override
    public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder, @NonNull ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
        // Change animations are not run, so both holders are reported finished at once; false
        // tells RecyclerView nothing was queued for runPendingAnimations.
        dispatchAnimationFinished(oldHolder);
        // RecyclerView can pass the same holder as both old and new, and this check keeps it from
        // being reported finished twice.
        if (newHolder != oldHolder) {
            dispatchAnimationFinished(newHolder);
        }
        return false;
    }

    @Override
    public void runPendingAnimations() {
        // Each delegate queues its own pending work from the animate calls, so both must run or
        // the queued items of one side never start.
        receiveAnimator.runPendingAnimations();
        sendAnimator.runPendingAnimations();

    }

    @Override
    public void endAnimation(@NonNull RecyclerView.ViewHolder item) {
        if(item.getItemViewType() != 0){
            sendAnimator.endAnimation(item);
        } else{
            receiveAnimator.endAnimation(item);
        }
    }

    @Override
    public void endAnimations() {
        receiveAnimator.endAnimations();
        sendAnimator.endAnimations();

    }

    @Override
    public boolean isRunning() {
        // Reports busy while either delegate still has work.
        return receiveAnimator.isRunning() || sendAnimator.isRunning();
    }

    @Override
    public void setAddDuration(long addDuration) {
        // Also pushed to both delegates, whose staggered add delay reads their own add duration.
        super.setAddDuration(addDuration);
        receiveAnimator.setAddDuration(addDuration);
        sendAnimator.setAddDuration(addDuration);
    }

    @Override
    public void setChangeDuration(long changeDuration) {
        super.setChangeDuration(changeDuration);
        receiveAnimator.setChangeDuration(changeDuration);
        sendAnimator.setChangeDuration(changeDuration);
    }

    @Override
    public void setMoveDuration(long moveDuration) {
        super.setMoveDuration(moveDuration);
        receiveAnimator.setMoveDuration(moveDuration);
        sendAnimator.setMoveDuration(moveDuration);
    }

    @Override
    public void setRemoveDuration(long removeDuration) {
        super.setRemoveDuration(removeDuration);
        receiveAnimator.setRemoveDuration(removeDuration);
        sendAnimator.setRemoveDuration(removeDuration);
    }
}
