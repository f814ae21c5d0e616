/*
 * Shows every stored MeiMessage in a vertical RecyclerView and keeps its adapter in step with the
 * database. onCreate loads all rows from the MeiMessagesDBHelper singleton into one
 * MeiMessagesAdapter. Every later path that writes to the database, the fab's three gesture
 * callbacks and the delete-all menu item, re-reads the full list and passes it to changedata.
 * Because changedata does not refresh the view on its own, each of these paths then notifies the
 * adapter. Theme colours come from ThemeManager, and the root background is re-applied whenever
 * the BACKGROUND preference changes.
 */
package com.zenrilor.messaging.ui.activities;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.crushh.dbhelpers.MeiMessagesDBHelper;
import com.zenrilor.messaging.crushh.models.MeiMessage;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.adapter.MeiMessagesAdapter;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.utils.ViewUtil;

import java.util.ArrayList;

public class MeiMessagesActivity extends CACompatActivity {

    private RecyclerView recyclerView;
    /**
     * Created once in onCreate and kept for the activity's life; later reloads swap its list
     * through changedata instead of building a new adapter.
     */
    private MeiMessagesAdapter meiMessagesAdapter;

    /**
     * Bound by ButterKnife, so it can be used only after bind runs in onCreate; its background
     * follows the BACKGROUND preference.
     */
    @BindView(R.id.root)
    View mRoot;
    @BindView(R.id.fab)
    ImageButton fab;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.bind, because binding looks the annotated
        // views up in it.
        setContentView(R.layout.activity_mei_messages);
        showBackButton(true);
        ButterKnife.bind(this);
        setTitle(R.string.mei_messages);
        showTokenBalance(true,false);

        // The full list is read before the adapter exists, so the first layout already shows every
        // stored message.
        final ArrayList<MeiMessage> meiMessages = MeiMessagesDBHelper.getInstance(this).getAllMeiMessagesArrayList();
        meiMessagesAdapter = new MeiMessagesAdapter(meiMessages);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        // use a linear layout manager
        recyclerView.setLayoutManager(mLayoutManager);
        // Fixed size tells RecyclerView that adapter changes never alter its own bounds, so it can
        // skip re-measuring when rows are added or removed.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(meiMessagesAdapter);

        // The callback ignores the value it receives and re-reads the colour from ThemeManager, so
        // the root always repaints with the theme's current background.
        LiveViewManager.registerView(CAPreference.BACKGROUND,this, s -> mRoot.setBackgroundColor(ThemeManager.getBackgroundColor()));
        if(fab != null){
            fab.setBackground(ThemeManager.getPressedColorRippleDrawable());
            // SRC_ATOP recolours only the icon's drawn pixels, so the shape is kept and takes the
            // theme's on-primary text colour.
            fab.getDrawable().setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP);
        }

//        for testing
        if(fab != null) {
            // Three callbacks are passed. The first stores three fixed JSON batches: one for the
            // number saved under MY_NATIONAL_PHONE_NUMBER and two for a fixed hex key. The second
            // stores two more batches for that key. The third resends the first batch with its
            // second message's status changed to delete. Each callback ends by re-reading every
            // row and resetting the adapter.
            ViewUtil.setOnVeryLongClickListener(fab, v -> {
                Context context = MeiMessagesActivity.this;
                String testDeviceNumber = CAPreferences.getString(CAPreference.MY_NATIONAL_PHONE_NUMBER);
                // The array holds two messages: one has status display_now and display_timestamp
                // 0, the other has display_delayed and a nonzero timestamp.
                MeiMessagesDBHelper.getInstance(context).generateToTestMeiMessage(testDeviceNumber,
                        "[{\"display_timestamp\":0,\"mei_message_id\":3900891,\"mei_message_text\":\"How are you feeling today?\",\"response_options\":\"SLIDER_SAD_HAPPY_SKIP\",\"status\":\"display_now\"},{\"display_timestamp\":1556396305147,\"mei_message_id\":3900892,\"mei_message_text\":\"It seems like you're more self-determined than concerned with doing the right thing, right?\",\"response_options\":\"AGREE_DISAGREE_TELL_SKIP\",\"status\":\"display_delayed\"}]");

                // The key appears both as the first argument and as contact_number inside the
                // JSON, so the two must be edited together.
                MeiMessagesDBHelper.getInstance(context).generateToTestMeiMessage(
                        "d3dbc538ecb04592c785eb335a1c2a04ce73a08e789f296112cb23ce6fc4aae4",
                        "[{\"contact_number\":\"" + "d3dbc538ecb04592c785eb335a1c2a04ce73a08e789f296112cb23ce6fc4aae4" + "\",\"display_timestamp\":0,\"mei_message_id\":4000054,\"mei_message_text\":\"Avery seems like they're more dependable than free-spirited, right?\",\"mei_message_type_id\":11,\"response_options\":\"AGREE_DISAGREE_TELL_SKIP\",\"status\":\"display_now\"}]");


                MeiMessagesDBHelper.getInstance(context).generateToTestMeiMessage(
                        "d3dbc538ecb04592c785eb335a1c2a04ce73a08e789f296112cb23ce6fc4aae4",
                        "[{\"contact_number\":\"" + "d3dbc538ecb04592c785eb335a1c2a04ce73a08e789f296112cb23ce6fc4aae4" + "\",\"display_timestamp\":0,\"mei_message_id\":4000079,\"mei_message_text\":\"Pip seems like a foodie\",\"mei_message_type_id\":28,\"response_options\":\"AGREE_DISAGREE_TELL_SKIP\",\"status\":\"display_now\",\"subtype\":\"food\"}]");
                // changedata only swaps the list reference, so the notify calls below are what
                // make the RecyclerView redraw.
                ArrayList<MeiMessage> refreshedMessages = MeiMessagesDBHelper.getInstance(context).getAllMeiMessagesArrayList();
                meiMessagesAdapter.changedata(refreshedMessages);
                meiMessagesAdapter.notifyDataSetChanged();
                meiMessagesAdapter.notifyItemRangeChanged(0,refreshedMessages.size());
                return false;
            }, v -> {
                Context context = MeiMessagesActivity.this;
                MeiMessagesDBHelper.getInstance(context).generateToTestMeiMessage(
                        "d3dbc538ecb04592c785eb335a1c2a04ce73a08e789f296112cb23ce6fc4aae4",
                        "[{\"contact_number\":\"" + "d3dbc538ecb04592c785eb335a1c2a04ce73a08e789f296112cb23ce6fc4aae4" + "\",\"display_timestamp\":0,\"mei_message_id\":4000055,\"mei_message_text\":\"Yur crush seems like they're more dependable than free-spirited, right?\",\"mei_message_type_id\":11,\"response_options\":\"AGREE_DISAGREE_TELL_SKIP\",\"status\":\"display_now\"}]");

                MeiMessagesDBHelper.getInstance(context).generateToTestMeiMessage(
                        "d3dbc538ecb04592c785eb335a1c2a04ce73a08e789f296112cb23ce6fc4aae4",
                        "[{\"contact_number\":\"" + "d3dbc538ecb04592c785eb335a1c2a04ce73a08e789f296112cb23ce6fc4aae4" + "\",\"display_timestamp\":0,\"mei_message_id\":4000080,\"mei_message_text\":\"Pip seems like a foodie\",\"mei_message_type_id\":28,\"response_options\":\"AGREE_DISAGREE_TELL_SKIP\",\"status\":\"display_now\",\"subtype\":\"food\"}]");
                ArrayList<MeiMessage> refreshedMessages = MeiMessagesDBHelper.getInstance(context).getAllMeiMessagesArrayList();
                meiMessagesAdapter.changedata(refreshedMessages);
                meiMessagesAdapter.notifyDataSetChanged();
                meiMessagesAdapter.notifyItemRangeChanged(0,refreshedMessages.size());
            }, v -> {
                Context context = MeiMessagesActivity.this;
                // The payload repeats the ids 3900891 and 3900892 from the first batch, with the
                // second message's status set to delete.
                MeiMessagesDBHelper.getInstance(context).setDeleteTestMeiMessage(
                        CAPreferences.getString(CAPreference.MY_NATIONAL_PHONE_NUMBER),
                        "[{\"display_timestamp\":0,\"mei_message_id\":3900891,\"mei_message_text\":\"How are you feeling today?\",\"response_options\":\"SLIDER_SAD_HAPPY_SKIP\",\"status\":\"display_now\"},{\"display_timestamp\":1556396305147,\"mei_message_id\":3900892,\"mei_message_text\":\"It seems like you're more self-determined than concerned with doing the right thing, right?\",\"response_options\":\"AGREE_DISAGREE_TELL_SKIP\",\"status\":\"delete\"}]");
                ArrayList<MeiMessage> refreshedMessages = MeiMessagesDBHelper.getInstance(context).getAllMeiMessagesArrayList();
                meiMessagesAdapter.changedata(refreshedMessages);
                meiMessagesAdapter.notifyDataSetChanged();
                meiMessagesAdapter.notifyItemRangeChanged(0,refreshedMessages.size());
            });
        }

//        end testing
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mei_messages, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow arrives as android.R.id.home and is handled like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.mei_message_delete_all) {
            // The table is wiped first and then re-read, rather than clearing the adapter
            // directly, so the view shows what the database holds after the delete.
            MeiMessagesDBHelper.getInstance(this).deleteAllData();
            final ArrayList<MeiMessage> meiMessagesAfterDelete = MeiMessagesDBHelper.getInstance(this).getAllMeiMessagesArrayList();
            // The null checks stop the menu action from failing when the adapter or the re-read
            // list is absent.
            if (meiMessagesAdapter != null) {
                meiMessagesAdapter.changedata(meiMessagesAfterDelete);
                meiMessagesAdapter.notifyDataSetChanged();
                if (meiMessagesAfterDelete != null) {
                    meiMessagesAdapter.notifyItemRangeChanged(0, meiMessagesAfterDelete.size());
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
