/*
 * Base for presenters that bind a Model to a ViewInterface. The constructor registers the
 * presenter with the model at once, so change callbacks can arrive before present is first called.
 */
package com.zenrilor.messaging.ui.mms;

import android.content.Context;

import com.zenrilor.messaging.interfaces.ViewInterface;
import com.zenrilor.messaging.model.IModelChangedObserver;
import com.zenrilor.messaging.model.Model;

/**
 * Shows a model on a view, and is told (as the model's observer) when the model changes.
 */
public abstract class Presenter implements IModelChangedObserver {
    protected final Context mContext;
    protected ViewInterface mView;
    protected Model mModel;

    public Presenter(Context context, ViewInterface view, Model model) {
        mContext = context;
        mView = view;
        mModel = model;
        // Registration happens in the constructor, so a null model throws NullPointerException
        // here.
        mModel.registerModelChangedObserver(this);
    }

    public ViewInterface getView() {
        return mView;
    }

    public Model getModel() {
        return mModel;
    }

    public abstract void present();
}
