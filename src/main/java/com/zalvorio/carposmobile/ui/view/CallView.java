/*
 * Builds the overlay shown for a call: it inflates layout_call and fills the phone number and the
 * fields of a Cust record. The phone number is formatted for the "kr" region; the other fields are
 * URL-decoded through DataTypeUtil. Showing and hiding go through the application's showCustInfo
 * and hideCustInfo, the same hide call that ScreenStateReceiver makes when a call goes idle.
 */
package com.zalvorio.carposmobile.ui.view;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvorio.carposmobile.CarposApplcation;
import com.zalvorio.carposmobile.R;
import com.zalvorio.carposmobile.service.Cust;
import com.zalvorio.carposmobile.utils.DataTypeUtil;
import com.zalvorio.carposmobile.utils.Logger;

public class CallView extends RelativeLayout {
	/**
	 * This constructor inflates nothing, so the view stays empty until content is added.
	 */
	public CallView(Context context) {
		super(context);
	}

	public CallView(Context context, Cust cust, String phone_number) {
		super(context);
		init(cust, phone_number);
	}

	private void init(Cust cust, String phone_number) {
		// Inflated with a null root, so the layout's own root layout parameters are ignored when
		// it is added below with default parameters.
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_call, null);

		ImageButton btn_close = view.findViewById(R.id.btn_close);
		btn_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing from the button removes the overlay through the application, just as the
				// end of a call does.
				hide();
			}
		});

		// 전화번호
		TextView txtPhoneNumber = view.findViewById(R.id.tv_number);
		// The two-argument formatNumber with a country code exists only from API 21, so older
		// devices use the single-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			txtPhoneNumber.setText(PhoneNumberUtils.formatNumber(phone_number, "kr"));
		} else {
			txtPhoneNumber.setText(PhoneNumberUtils.formatNumber(phone_number));
		}

		// 차량번호
		((TextView) view.findViewById(R.id.tv_vehicle_number)).setText(DataTypeUtil.getURLDecode(cust.getCAR_NUM()));

		// 차종
		((TextView) view.findViewById(R.id.tv_vehicle_type)).setText(DataTypeUtil.getURLDecode(cust.getMDL_NM()));

		// 소유주
		((TextView) view.findViewById(R.id.tv_vehicle_owner)).setText(DataTypeUtil.getURLDecode(cust.getCUST_NM()));

		// 주행거리
		((TextView) view.findViewById(R.id.tv_vehicle_miles)).setText(DataTypeUtil.getURLDecode(cust.getCUR_MILEG()));

		// 입고항목
		((TextView) view.findViewById(R.id.tv_vehicle_check)).setText(DataTypeUtil.getURLDecode(cust.getTITLE()));

		Logger.debug("Create Overlay for call.......");

		addView(view);
	}

	/**
	 * Hands this view to the application to display; the view does not attach itself anywhere.
	 */
	public void show() {
		Logger.debug("");
		CarposApplcation.getInstance().showCustInfo(this);
	}

	public void hide() {
		Logger.debug("");
		CarposApplcation.getInstance().hideCustInfo();
	}
}
