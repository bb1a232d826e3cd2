/*
 * Shows one of several dialogs, chosen by the integer under PARAM_TYPE in the arguments bundle: a
 * progress message, an alert, a date picker, a time picker, or a custom welcome view after
 * activation. The static factories store the bundle as arguments and put any picker listener or
 * prebuilt AlertDialog in fields, because those objects cannot go in a bundle. onCreateDialog
 * branches on the type to build the dialog. onCreateView supplies content only for
 * SUCCESS_ACTIVATE. Progress and alert messages use PARAM_TEXT when it is non-empty, otherwise the
 * string resource id under PARAM_TEXT_RES.
 */
package com.syvozo.fmtaxi.ui.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.Utils;
import com.syvozo.fmtaxi.ui.ActivationActivity;

import java.io.File;
import java.util.Calendar;

public class AppDialog extends DialogFragment {
	/**
	 * These fields are not in the arguments, so they exist only on this instance and are lost if
	 * the fragment is re-created from its bundle.
	 */
	private DatePickerDialog.OnDateSetListener onDateSetListener;
	private TimePickerDialog.OnTimeSetListener onTimeSetListener;
	private AlertDialog alertDialog;

	public static final String PARAM_TYPE = "type";
	public static final String PARAM_TEXT = "text";
	public static final String PARAM_TEXT_RES = "text_res";

	/**
	 * A bundle without PARAM_TYPE reads as 0, which matches none of these codes and falls through
	 * to a plain Dialog.
	 */
	public static final int PROGRESS_DIALOG = 1;
	public static final int ALERT_DIALOG = 2;
	public static final int SUCCESS_ACTIVATE = 3;
	public static final int DATE_DIALOG = 4;
	public static final int TIME_DIALOG = 5;

	/**
	 * The bundle must hold PARAM_TYPE, and progress or alert dialogs also need PARAM_TEXT or
	 * PARAM_TEXT_RES.
	 */
	public static AppDialog newInstance(Bundle bundle) {
		AppDialog fragment = new AppDialog();
		fragment.setArguments(bundle);
		return fragment;
	}

	public static AppDialog newInstance(Bundle bundle, DatePickerDialog.OnDateSetListener onDateSetListener) {
		AppDialog fragment = newInstance(bundle);
		fragment.onDateSetListener = onDateSetListener;
		return fragment;
	}

	public static AppDialog newInstance(Bundle bundle, TimePickerDialog.OnTimeSetListener onTimeSetListener) {
		AppDialog fragment = newInstance(bundle);
		fragment.onTimeSetListener = onTimeSetListener;
		return fragment;
	}

	/**
	 * When a prebuilt AlertDialog is passed, it is returned as is, and any PARAM_TEXT or
	 * PARAM_TEXT_RES in the bundle is ignored. It is shown only in the activity it was built in.
	 */
	public static AppDialog newInstance(Bundle bundle, AlertDialog alertDialog) {
		AppDialog fragment = newInstance(bundle);
		fragment.alertDialog = alertDialog;
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (getArguments().getInt(PARAM_TYPE) == PROGRESS_DIALOG) {
			ProgressDialog dialog = new ProgressDialog(getActivity());
			// A null or empty PARAM_TEXT falls back to the resource id, so passing "" behaves like
			// passing no text.
			if (getArguments().getString(PARAM_TEXT) == null || getArguments().getString(PARAM_TEXT).equals("")) {
				dialog.setMessage(getString(getArguments().getInt(PARAM_TEXT_RES)));
			} else {
				dialog.setMessage(getArguments().getString(PARAM_TEXT));
			}
			return dialog;
		} else if (getArguments().getInt(PARAM_TYPE) == ALERT_DIALOG) {
			if (alertDialog == null) {
				// The OK button has a null listener, so tapping it only closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
						.setPositiveButton(getString(android.R.string.ok), null);
				AlertDialog dialog = builder.create();
				if (getArguments().getString(PARAM_TEXT) == null || getArguments().getString(PARAM_TEXT).equals("")) {
					dialog.setMessage(getString(getArguments().getInt(PARAM_TEXT_RES)));
				} else {
					dialog.setMessage(getArguments().getString(PARAM_TEXT));
				}
				return dialog;
			} else if (savedInstanceState == null) {
				return alertDialog;
			} else {
				// A prebuilt dialog belongs to the activity it was built in, which a rotation
				// destroys; the retained fragment then closes instead of showing it again.
				dismissAllowingStateLoss();
				return super.onCreateDialog(savedInstanceState);
			}
		} else if (getArguments().getInt(PARAM_TYPE) == DATE_DIALOG) {
			// The picker opens on today's date, and the month is zero-based as Calendar returns
			// it, which DatePickerDialog expects.
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), onDateSetListener, year, month, day);
			// Back and touches outside do not close the picker, so it ends only through its own
			// buttons, which then reach onDateSetListener.
			datePickerDialog.setCancelable(false);
			return datePickerDialog;
		} else if (getArguments().getInt(PARAM_TYPE) == TIME_DIALOG) {
			final Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);

			// The clock shows 12- or 24-hour mode to match the device setting.
			TimePickerDialog datePickerDialog = new TimePickerDialog(getActivity(), onTimeSetListener, hour, minute, DateFormat.is24HourFormat(getActivity()));
			datePickerDialog.setCancelable(false);
			return datePickerDialog;
		}
		// SUCCESS_ACTIVATE and unknown types get a plain Dialog, whose content comes from
		// onCreateView.
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Dialog);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps the field-held listeners across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public void onDestroyView() {
		// Clearing the dismiss message stops the dialog's teardown with the view from reaching the
		// fragment's dismiss handling, so a retained dialog is not removed during a configuration
		// change.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getArguments().getInt(PARAM_TYPE) == SUCCESS_ACTIVATE) {
			View view = inflater.inflate(R.layout.success_activate, container, false);
			// Colour 0 is fully transparent, so only the inflated layout is drawn, with no window
			// background.
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

			// The "uri" and "name" keys are read only for this type, and the photo is set only
			// when a uri is present.
			Uri uri = getArguments().getParcelable("uri");
			if (uri != null) {
				File file = new File(uri.getPath());
				ImageView photo = (ImageView) view.findViewById(R.id.photo);
				Utils.showRoundedItemImage(photo, file);
			}

			((TextView) view.findViewById(R.id.welcome)).setText(getString(R.string.welcome, getArguments().getString("name")));
			// The cast requires the host activity to be ActivationActivity.
			view.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((ActivationActivity) getActivity()).searchTaxi();
				}
			});
			return view;
		}
		// For other types this is null, so the dialog from onCreateDialog supplies its own
		// content.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
