/*
 * Describes one row of the reader configuration table and fills a recycled view holder for it from
 * a ReaderConfigurationViewModel. Each item pairs a ReaderProperty with a row kind, a layout and a
 * holder factory. The table adapter uses getResourceId and getViewHolder to create the row.
 * bindViewHolder then casts the holder to the switch or calibration-slider class and copies in the
 * view-model values for that property. Row titles come from string resources through getItemText.
 */
package com.mellarel.security.commandcentremobile.items;

import android.content.Context;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter;

class ConfigurationItem {
    private ReaderProperty mIdentifier;
    private boolean mEditable;
    private ConfigurationItemType mType;
    private final int mLayoutResourceId;
    /**
     * Factory the adapter calls to build the holder for this row; the holder it creates must match
     * mType, because bindViewHolder casts to the switch or slider class chosen by that type.
     */
    private final RecyclerViewTableAdapter.ViewHolderCreator mViewHolder;

    ConfigurationItem(ReaderProperty identifier,
                      boolean editable,
                      ConfigurationItemType type,
                      @LayoutRes int layoutResourceId,
                      RecyclerViewTableAdapter.ViewHolderCreator viewHolder) {
        mIdentifier = identifier;
        mEditable = editable;
        mType = type;
        mLayoutResourceId = layoutResourceId;
        mViewHolder = viewHolder;
    }

    int getResourceId() {
        return mLayoutResourceId;
    }
    RecyclerViewTableAdapter.ViewHolderCreator getViewHolder() {
        return mViewHolder;
    }

    void bindViewHolder(RecyclerView.ViewHolder holder,
                        RecyclerViewTableAdapter.IndexPath indexPath,
                        ReaderConfigurationViewModel viewModel,
                        Context context)
    {

        // Both enum constants have a case; a holder of the wrong class for the type fails with
        // ClassCastException at the cast.
        switch (mType) {
            case SWITCH:
                ReaderSwitchViewHolder switchViewHolder = (ReaderSwitchViewHolder) holder;
                // The switch value is set only for the three identifiers checked below; any other
                // identifier gets its title and editable flag but no value.
                switchViewHolder.setupForConfig(getItemText(context), false, mEditable, indexPath.getRow());
                if (mIdentifier == ReaderProperty.bleManualConnect) {
                    switchViewHolder.setSwitchValue(viewModel.getBleManualConnect());
                }
                if (mIdentifier == ReaderProperty.bleAutoConnect) {
                    switchViewHolder.setSwitchValue(viewModel.getBleAutoConnect());
                }
                if (mIdentifier == ReaderProperty.gglBleAdvanced) {
                    switchViewHolder.setSwitchValue(viewModel.isAdvancedConfigurationEnabled());
                }
                break;
            case SLIDER:
                ReaderCalibrationConfigViewHolder configViewHolder = (ReaderCalibrationConfigViewHolder) holder;
                configViewHolder.setTitle(getItemText(context));
                // This enable state holds only for identifiers matching none of the branches
                // below, since each branch calls setEnabled again with its own rule.
                configViewHolder.setEnabled(mEditable);
                // Path-loss sliders span 1 to 120 and take the stored value directly. They are
                // enabled only when BLE is on, the item is editable, and auto calibration or
                // advanced configuration is on; for example, BLE on, editable, auto calibration
                // off and advanced on gives enabled.
                if (mIdentifier == ReaderProperty.bleManualConnectPathLoss) {
                    configViewHolder.setupForConfig(mEditable, viewModel.isAdvancedConfigurationEnabled(), viewModel.getBleManualConnect());
                    configViewHolder.setClbPropertyValue(viewModel.getBleManualPathLoss());
                    configViewHolder.setSliderLimits(1.0, 120.0);
                    configViewHolder.setClbSliderValue(viewModel.getBleManualPathLoss());
                    configViewHolder.setEnabled(viewModel.isBleStateOn() && mEditable && (viewModel.isAutoCalibrationEnabled() || viewModel.isAdvancedConfigurationEnabled()));
                }
                if (mIdentifier == ReaderProperty.bleAutoConnectPathLoss) {
                    configViewHolder.setupForConfig(mEditable, viewModel.isAdvancedConfigurationEnabled(), viewModel.getBleAutoConnect());
                    configViewHolder.setClbPropertyValue(viewModel.getBleAutoPathLoss());
                    configViewHolder.setSliderLimits(1.0, 120.0);
                    configViewHolder.setClbSliderValue(viewModel.getBleAutoPathLoss());
                    configViewHolder.setEnabled(viewModel.isBleStateOn() && mEditable && (viewModel.isAutoCalibrationEnabled() || viewModel.isAdvancedConfigurationEnabled()));
                }
                // Transmit power spans -26 to 8. The label gets the raw value, but the slider gets
                // that value after it goes through the slider's getPositiveProgress. Enabling here
                // depends only on the BLE state, not on mEditable.
                if (mIdentifier == ReaderProperty.bleTxPower) {
                    configViewHolder.setupForConfig(mEditable, viewModel.isAdvancedConfigurationEnabled(), true);
                    configViewHolder.setClbPropertyValue(viewModel.getBleTxPower());
                    configViewHolder.setSliderLimits(-26.0, 8.0);
                    configViewHolder.setClbSliderValue(configViewHolder.getClbSlider().getPositiveProgress((int) viewModel.getBleTxPower()));
                    configViewHolder.setEnabled(viewModel.isBleStateOn());
                }
                break;
        }
    }

    /**
     * Maps the identifier to a localized title; an identifier without a case yields a plain
     * diagnostic string naming the enum constant instead of throwing.
     */
    private String getItemText(Context ctx) {
        switch (mIdentifier) {
            case bleManualConnect:
                return ctx.getString(R.string.reader_config_manual_connect);
            case bleManualConnectPathLoss:
                return ctx.getString(R.string.reader_config_manual_connect_path_loss);
            case bleAutoConnect:
                return ctx.getString(R.string.reader_config_auto_connect);
            case bleAutoConnectPathLoss:
                return ctx.getString(R.string.reader_config_auto_connect_path_loss);
            case bleTxPower:
                return ctx.getString(R.string.reader_config_transmit_power);
            case gglBleAdvanced:
                return ctx.getString(R.string.reader_config_advanced_settings);
            default:
                return "Unknown property identifier: " + mIdentifier;
        }
    }
}
