package com.zenrilor.messaging.ui.autopilot;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.R;

public class AutopilotSettingsActivity_ViewBinding implements Unbinder {
    private AutopilotSettingsActivity target;

    @UiThread
    public AutopilotSettingsActivity_ViewBinding(AutopilotSettingsActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AutopilotSettingsActivity_ViewBinding(AutopilotSettingsActivity target, View source) {
        this.target = target;

        target.enabledSwitch = Utils.findRequiredViewAsType(source, R.id.enabled_switch, "field 'enabledSwitch'", SwitchCompat.class);
        target.statusCard = Utils.findRequiredViewAsType(source, R.id.status_card, "field 'statusCard'", LinearLayout.class);
        target.statusCardIconBg = Utils.findRequiredViewAsType(source, R.id.status_card_icon_bg, "field 'statusCardIconBg'", ImageView.class);
        target.statusCardIcon = Utils.findRequiredViewAsType(source, R.id.status_card_icon, "field 'statusCardIcon'", ImageView.class);
        target.statusCardTitle = Utils.findRequiredViewAsType(source, R.id.status_card_title, "field 'statusCardTitle'", AppCompatTextView.class);
        target.statusCardSubtitle = Utils.findRequiredViewAsType(source, R.id.status_card_subtitle, "field 'statusCardSubtitle'", AppCompatTextView.class);
        target.statusCardChevron = Utils.findRequiredViewAsType(source, R.id.status_card_chevron, "field 'statusCardChevron'", ImageView.class);
        target.statusCardRoleRow = Utils.findRequiredViewAsType(source, R.id.status_card_role_row, "field 'statusCardRoleRow'", LinearLayout.class);
        target.statusCardRoleLabel = Utils.findRequiredViewAsType(source, R.id.status_card_role_label, "field 'statusCardRoleLabel'", AppCompatTextView.class);
        target.statusCardRangeLabel = Utils.findRequiredViewAsType(source, R.id.status_card_range_label, "field 'statusCardRangeLabel'", AppCompatTextView.class);
        target.statusCardRoleDivider = Utils.findRequiredView(source, R.id.status_card_role_divider, "field 'statusCardRoleDivider'");
        target.statusCardTally = Utils.findRequiredViewAsType(source, R.id.status_card_tally, "field 'statusCardTally'", AppCompatTextView.class);
        target.statusCardGaugeRow = Utils.findRequiredViewAsType(source, R.id.status_card_gauge_row, "field 'statusCardGaugeRow'", LinearLayout.class);
        target.statusCardGaugeLabel = Utils.findRequiredViewAsType(source, R.id.status_card_gauge_label, "field 'statusCardGaugeLabel'", AppCompatTextView.class);
        target.statusCardGauge = Utils.findRequiredViewAsType(source, R.id.status_card_gauge, "field 'statusCardGauge'", ProgressBar.class);
        target.statusCardRoleIcon = Utils.findRequiredViewAsType(source, R.id.status_card_role_icon, "field 'statusCardRoleIcon'", ImageView.class);
        target.statusCardItemLabel = Utils.findRequiredViewAsType(source, R.id.status_card_item_label, "field 'statusCardItemLabel'", AppCompatTextView.class);
        target.businessModeCard = Utils.findRequiredViewAsType(source, R.id.business_mode_card, "field 'businessModeCard'", LinearLayout.class);
        target.businessModeSwitch = Utils.findRequiredViewAsType(source, R.id.business_mode_switch, "field 'businessModeSwitch'", SwitchCompat.class);
        target.businessModeBadge = Utils.findRequiredViewAsType(source, R.id.business_mode_badge, "field 'businessModeBadge'", AppCompatTextView.class);
        target.businessModeNote = Utils.findRequiredViewAsType(source, R.id.business_mode_note, "field 'businessModeNote'", AppCompatTextView.class);
        target.businessModeSubtitle = Utils.findRequiredViewAsType(source, R.id.business_mode_subtitle, "field 'businessModeSubtitle'", AppCompatTextView.class);
        target.skillSwitchSchedule = Utils.findRequiredViewAsType(source, R.id.skill_switch_schedule, "field 'skillSwitchSchedule'", SwitchCompat.class);
        target.skillSwitchNegotiate = Utils.findRequiredViewAsType(source, R.id.skill_switch_negotiate, "field 'skillSwitchNegotiate'", SwitchCompat.class);
        target.skillSwitchFaq = Utils.findRequiredViewAsType(source, R.id.skill_switch_faq, "field 'skillSwitchFaq'", SwitchCompat.class);
        target.skillSummarySchedule = Utils.findRequiredViewAsType(source, R.id.skill_summary_schedule, "field 'skillSummarySchedule'", AppCompatTextView.class);
        target.skillSummaryNegotiate = Utils.findRequiredViewAsType(source, R.id.skill_summary_negotiate, "field 'skillSummaryNegotiate'", AppCompatTextView.class);
        target.skillSummaryFaq = Utils.findRequiredViewAsType(source, R.id.skill_summary_faq, "field 'skillSummaryFaq'", AppCompatTextView.class);
        target.skillRowSchedule = Utils.findRequiredViewAsType(source, R.id.skill_row_schedule, "field 'skillRowSchedule'", LinearLayout.class);
        target.skillRowNegotiate = Utils.findRequiredViewAsType(source, R.id.skill_row_negotiate, "field 'skillRowNegotiate'", LinearLayout.class);
        target.skillRowFaq = Utils.findRequiredViewAsType(source, R.id.skill_row_faq, "field 'skillRowFaq'", LinearLayout.class);
        target.skillsList = Utils.findRequiredViewAsType(source, R.id.skills_list, "field 'skillsList'", LinearLayout.class);
        target.configList = Utils.findRequiredViewAsType(source, R.id.config_list, "field 'configList'", LinearLayout.class);
        target.basicStateHint = Utils.findRequiredViewAsType(source, R.id.basic_state_hint, "field 'basicStateHint'", AppCompatTextView.class);
        target.declineRow = Utils.findRequiredViewAsType(source, R.id.decline_row, "field 'declineRow'", LinearLayout.class);
        target.declineSwitch = Utils.findRequiredViewAsType(source, R.id.decline_switch, "field 'declineSwitch'", SwitchCompat.class);
        target.keepWarmRow = Utils.findRequiredViewAsType(source, R.id.keep_warm_row, "field 'keepWarmRow'", LinearLayout.class);
        target.keepWarmSwitch = Utils.findRequiredViewAsType(source, R.id.keep_warm_switch, "field 'keepWarmSwitch'", SwitchCompat.class);
        target.smartComposeThreadSwitch = Utils.findRequiredViewAsType(source, R.id.smart_compose_thread_switch, "field 'smartComposeThreadSwitch'", SwitchCompat.class);
        target.modeSegFullAuto = Utils.findRequiredViewAsType(source, R.id.mode_seg_full_auto, "field 'modeSegFullAuto'", AppCompatTextView.class);
        target.modeSegAsk = Utils.findRequiredViewAsType(source, R.id.mode_seg_ask, "field 'modeSegAsk'", AppCompatTextView.class);
        target.modeSegScheduled = Utils.findRequiredViewAsType(source, R.id.mode_seg_scheduled, "field 'modeSegScheduled'", AppCompatTextView.class);
        target.configRowTone = Utils.findRequiredViewAsType(source, R.id.config_row_tone, "field 'configRowTone'", LinearLayout.class);
        target.configToneValue = Utils.findRequiredViewAsType(source, R.id.config_tone_value, "field 'configToneValue'", AppCompatTextView.class);
        target.activeHoursBox = Utils.findRequiredViewAsType(source, R.id.active_hours_box, "field 'activeHoursBox'", LinearLayout.class);
        target.activeHoursValue = Utils.findRequiredViewAsType(source, R.id.active_hours_value, "field 'activeHoursValue'", AppCompatTextView.class);
        target.messageLimitBox = Utils.findRequiredViewAsType(source, R.id.message_limit_box, "field 'messageLimitBox'", LinearLayout.class);
        target.messageLimitValue = Utils.findRequiredViewAsType(source, R.id.message_limit_value, "field 'messageLimitValue'", AppCompatTextView.class);
        target.saveButton = Utils.findRequiredViewAsType(source, R.id.save_button, "field 'saveButton'", AppCompatTextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AutopilotSettingsActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.enabledSwitch = null;
        target.statusCard = null;
        target.statusCardIconBg = null;
        target.statusCardIcon = null;
        target.statusCardTitle = null;
        target.statusCardSubtitle = null;
        target.statusCardChevron = null;
        target.statusCardRoleRow = null;
        target.statusCardRoleLabel = null;
        target.statusCardRangeLabel = null;
        target.statusCardRoleDivider = null;
        target.statusCardTally = null;
        target.statusCardGaugeRow = null;
        target.statusCardGaugeLabel = null;
        target.statusCardGauge = null;
        target.statusCardRoleIcon = null;
        target.statusCardItemLabel = null;
        target.businessModeCard = null;
        target.businessModeSwitch = null;
        target.businessModeBadge = null;
        target.businessModeNote = null;
        target.businessModeSubtitle = null;
        target.skillSwitchSchedule = null;
        target.skillSwitchNegotiate = null;
        target.skillSwitchFaq = null;
        target.skillSummarySchedule = null;
        target.skillSummaryNegotiate = null;
        target.skillSummaryFaq = null;
        target.skillRowSchedule = null;
        target.skillRowNegotiate = null;
        target.skillRowFaq = null;
        target.skillsList = null;
        target.configList = null;
        target.basicStateHint = null;
        target.declineRow = null;
        target.declineSwitch = null;
        target.keepWarmRow = null;
        target.keepWarmSwitch = null;
        target.smartComposeThreadSwitch = null;
        target.modeSegFullAuto = null;
        target.modeSegAsk = null;
        target.modeSegScheduled = null;
        target.configRowTone = null;
        target.configToneValue = null;
        target.activeHoursBox = null;
        target.activeHoursValue = null;
        target.messageLimitBox = null;
        target.messageLimitValue = null;
        target.saveButton = null;
    }
}
