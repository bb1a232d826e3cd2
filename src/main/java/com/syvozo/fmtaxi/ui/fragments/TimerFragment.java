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
    private final static String minutLong = "Такси прибудет через %d минут.";

    private final static String minutuLong = "Такси прибудет через %d минуту.";

    private final static String minutiLong = "Такси прибудет через %d минуты.";
    private final static String minut = "%d\r\nминут";
    private final static String minuti = "%d\r\nминуты";
    private final static String minuta = "%d\r\nминута";

    // Picks the Russian plural form of "minute" for the given number
    public static String getTimerPhrase(int mins, boolean longphr) {
        String time = "";
        if (mins == 1)
            time = String.format(longphr ? minutuLong : minuta, mins);
        else if(mins % 10 == 1 && mins != 11)
            time = String.format(longphr ? minutuLong : minuta, mins);
        else if (mins == 2 || mins == 3 || mins == 4 ||
                (mins % 10 == 2 && mins != 12) ||
                (mins % 10 == 3 && mins != 13) ||
                (mins % 10 == 4 && mins != 14))
            time = String.format(longphr ? minutiLong : minuti, mins);
        else
            time = String.format(longphr ? minutLong : minut, mins);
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
        ((MainActivity) activity).setVisibilityToMapFilerAndButtons(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MainActivity) getActivity()).setVisibilityToMapFilerAndButtons(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.timer, container, false);
        v.findViewById(R.id.timer_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTimer.cancel();
                getFragmentManager().popBackStack();
            }
        });
        final TimerView timerView = (TimerView) v.findViewById(R.id.timer);
        final TextView timerText = (TextView) v.findViewById(R.id.timer_text);
        mTimer = new Timer();
        // Every tick adds a minute to the shown waiting time
        TimerTask mTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timerView.setSeconds(timerView.getSeconds() + 60);
                            timerView.setText(getTimerPhrase(timerView.getSeconds() / 60, false));
                            timerText.setText(getTimerPhrase(timerView.getSeconds() / 60, true));
                        }
                    });
            }
        };
        mTimer.scheduleAtFixedRate(mTimerTask, 0, 1000);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view's timer ends with it; onCreateView starts a new one.
        mTimer.cancel();
    }
}
