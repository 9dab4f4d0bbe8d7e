/*
 * A dialog fragment with two sliders that set lead-in and lead-out times in whole seconds from 0
 * to 30. show() stores the starting values in the arguments under "leadin" and "leadout" and
 * targets the calling fragment; onCreateDialog reads them back before onCreateView puts them on
 * the sliders. Reset only zeroes the sliders, while OK hands both values to the target fragment's
 * leadTimesChanged and then dismisses. The target must be a FlowFilterViewFragment, since done()
 * casts to it. Both text readouts are refreshed from the seek bar listener on every change.
 */
package com.zalreza.android.app.components;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalreza.android.R;
import com.zalreza.android.app.fragments.FlowFilterViewFragment;
import com.zalreza.android.core.ZalreZa;

import java.util.Locale;

public class LeadLagDialog
        extends DialogFragment
        implements SeekBar.OnSeekBarChangeListener
{
    private SeekBar leadIn;
    private SeekBar leadOut;
    private TextView leadInText;
    private TextView leadOutText;
    private int initLeadIn;
    private int initLeadOut;


    public LeadLagDialog()
    {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        // Missing arguments start both sliders at 0 s.
        initLeadIn = args != null ? args.getInt("leadin") : 0;
        initLeadOut = args != null ? args.getInt("leadout") : 0;

        Dialog d = super.onCreateDialog(savedInstanceState);
        // Removes the title bar; Android requires window features to be requested before content
        // is set, which DialogFragment does later.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lead_lag, container, false);

        leadIn = view.findViewById(R.id.lead_in_slider);
        leadOut = view.findViewById(R.id.lead_out_slider);

        leadInText = view.findViewById(R.id.lead_in_text);
        leadOutText = view.findViewById(R.id.lead_out_text);

        TextView resetButton = view.findViewById(R.id.lead_lag_reset);

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });

        TextView okayButton = view.findViewById(R.id.lead_lag_okay);

        if (okayButton != null) {
            okayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    done();
                }
            });

            // The OK button is optional in the layout; when present it uses the shared gothic
            // typeface.
            okayButton.setTypeface(ZalreZa.instance(null).gothicTypeface);
        }

        // Listeners are attached before initSlider, so progress changes made there also pass
        // through onProgressChanged.
        leadIn.setOnSeekBarChangeListener(this);
        leadOut.setOnSeekBarChangeListener(this);

        initSlider(leadIn, initLeadIn);
        initSlider(leadOut, initLeadOut);

        return view;
    }


    private void updateText() {
        leadInText.setText(String.format(Locale.US,"%d s", leadIn.getProgress()));
        leadOutText.setText(String.format(Locale.US,"%d s", leadOut.getProgress()));
    }

    private void initSlider(ProgressBar s, int seconds) {
        // Range is 0..30 s; ProgressBar clamps values outside it, so a starting value of 45 shows
        // as 30.
        s.setMax(30);
        s.setProgress(seconds);
    }

    private void reset() {
        // Only moves the sliders; nothing is sent to the target until OK is pressed.
        leadIn.setProgress(0);
        leadOut.setProgress(0);
    }

    private void done() {
        // The target comes from show(); without a target the values are dropped and the dialog
        // still closes.
        FlowFilterViewFragment flowFilterViewFragment = (FlowFilterViewFragment) getTargetFragment();

        if (flowFilterViewFragment != null) {
            flowFilterViewFragment.leadTimesChanged(leadIn.getProgress(), leadOut.getProgress());
        }

        dismiss();
    }

    public static void show(Fragment fragment, int leadInVal, int leadOutVal) {
        LeadLagDialog d = new LeadLagDialog();
        Bundle args = new Bundle();

        args.putInt("leadin", leadInVal);
        args.putInt("leadout", leadOutVal);

        d.setArguments(args);
        d.setTargetFragment(fragment, 0);

        // If the fragment has no FragmentManager, for instance when it is not attached, the dialog
        // is silently not shown.
        FragmentManager fragmentManager = fragment.getFragmentManager();

        if (fragmentManager != null) {
            d.show(fragmentManager, "lead/lag");
        }
    }


    // OnSeekBarChangeListener

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Every change, from the user or from code, rewrites both readouts, e.g. progress 5 reads
        // "5 s".
        updateText();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

}
