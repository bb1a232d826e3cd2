/*
 * Shows a waiting screen whose counter and caption grow by one minute every second, with Russian
 * plural wording. While attached it hides the host activity's map filter and buttons, and restores
 * them on detach. onCreateView creates a java.util.Timer whose task hops to the UI thread on each
 * tick, adds 60 seconds to the TimerView and rewrites both texts through getTimerPhrase. The close
 * button and onDestroyView both cancel that timer, so no ticks outlive the view.
 */
package com.syvozo.fmtaxi.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.ui.MainActivity;
import com.syvozo.fmtaxi.ui.views.TimerView;

import java.util.Timer;
import java.util.TimerTask;

public class TimerFragment extends Fragment {

    public static final String TAG = "TimerFragment";

    private Timer mTimer;
    /**
     * Long forms fill the caption text; the short forms below break number and word onto two lines
     * with \r\n for the TimerView.
     */
    private final static String MANY_MINUTES_LONG = "Такси прибудет через %d минут.";

    private final static String ONE_MINUTE_LONG = "Такси прибудет через %d минуту.";

    private final static String FEW_MINUTES_LONG = "Такси прибудет через %d минуты.";
    private final static String MANY_MINUTES = "%d\r\nминут";
    private final static String FEW_MINUTES = "%d\r\nминуты";
    private final static String ONE_MINUTE = "%d\r\nминута";

    // Picks the Russian plural form of "minute" for the given number
    public static String getTimerPhrase(int mins, boolean longPhrase) {
        String time = "";
        // Traced choices: 1 and 21 take the ONE form; 11 falls through; 2, 3, 4, 22, 23 and 24
        // take the FEW form; 12 to 14, 0, 5 and 25 take the MANY form, so 21 short gives
        // "21\r\nминута" and 12 gives "12\r\nминут".
        if (mins == 1)
            time = String.format(longPhrase ? ONE_MINUTE_LONG : ONE_MINUTE, mins);
        else if(mins % 10 == 1 && mins != 11)
            time = String.format(longPhrase ? ONE_MINUTE_LONG : ONE_MINUTE, mins);
        else if (mins == 2 || mins == 3 || mins == 4 ||
                (mins % 10 == 2 && mins != 12) ||
                (mins % 10 == 3 && mins != 13) ||
                (mins % 10 == 4 && mins != 14))
            time = String.format(longPhrase ? FEW_MINUTES_LONG : FEW_MINUTES, mins);
        else
            time = String.format(longPhrase ? MANY_MINUTES_LONG : MANY_MINUTES, mins);
        return time;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).setVisibilityToMapFilterAndButtons(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MainActivity) getActivity()).setVisibilityToMapFilterAndButtons(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.timer, container, false);
        v.findViewById(R.id.timer_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timer is cancelled before leaving so that no more ticks post UI updates to a
                // view being removed.
                mTimer.cancel();
                getFragmentManager().popBackStack();
            }
        });
        final TimerView timerView = (TimerView) v.findViewById(R.id.timer);
        final TextView timerText = (TextView) v.findViewById(R.id.timer_text);
        // A fresh Timer is made for each view, replacing the field; a cancelled Timer cannot be
        // scheduled again.
        mTimer = new Timer();
        // Every tick adds a minute to the shown waiting time
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Ticks run on the Timer's own thread and may fire after detach, when getActivity
                // is null, so such ticks are skipped.
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each one-second tick adds a whole minute. If getSeconds starts at 0,
                            // the immediate first tick shows 1 and the tick five seconds later
                            // shows 6.
                            timerView.setSeconds(timerView.getSeconds() + 60);
                            timerView.setText(getTimerPhrase(timerView.getSeconds() / 60, false));
                            timerText.setText(getTimerPhrase(timerView.getSeconds() / 60, true));
                        }
                    });
            }
        };
        // Zero delay makes the first tick run at once; fixed-rate scheduling runs late ticks in a
        // burst to catch up.
        mTimer.scheduleAtFixedRate(timerTask, 0, 1000);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view's timer ends with it; onCreateView starts a new one.
        mTimer.cancel();
    }
}
