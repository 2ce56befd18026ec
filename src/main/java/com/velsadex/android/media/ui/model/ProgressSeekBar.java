/*
 * A SeekBar that also manages three non-focusable, non-touchable popup windows anchored to itself
 * (a time bubble above the thumb, a notice popup and a QR code popup), and draws red dots at
 * offsets set by invalidateNoticePoint. updatePopuTime stores the thumb and seek values in one
 * reusable runnable posted to the view's Handler, which moves the time bubble and prints the seek
 * value. hidePopupTimeWindow dismisses the bubble two seconds later unless another update cancels
 * that first. Notice and QR popups each close through their own delayed runnable, and showing one
 * closes the other. After destory clears the windows and handler, updatePopuTime and
 * hidePopupTimeWindow do nothing.
 */
package com.velsadex.android.media.ui.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velsadex.android.media.util.ResourcesUtil;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class ProgressSeekBar extends SeekBar {

	private TextView dialogSeekTime;
	private PopupWindow mPopupTimeWindow;
	private PopupWindow mPopupNoticeWindow;
	public PopupWindow mPopupQRCodeWindow;
	private View mPopupTimeView;
	private Context context;
	/**
	 * Each entry is used as an x pixel offset for a red dot in onDraw; null draws none.
	 */
	private List<Integer> pointTimes;
	private Paint mPaint;
	private final int mThumbWidth = 25;
	private int[] mPosition;
	private Handler handler;
	public ImageView rewindForwawrdImage;
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat formatterM = new SimpleDateFormat("HH:mm:ss");
	/**
	 * One shared instance: every pending post reads whatever values were set last.
	 */
	private UpdateTimePopupRunnable updateTimePopupRunnable = new UpdateTimePopupRunnable();
	private ProgressSeekBar pgs;

	public ProgressSeekBar(Context context) {
		this(context, null);
	}

	public ProgressSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		formatterM.setTimeZone(TimeZone.getTimeZone("GMT"));
		mPaint = new Paint();
		init();
	}

	private void init() {

		// The null checks let init run again without rebuilding popups or views that already
		// exist.
		if (mPopupTimeView == null) {
			mPopupTimeView = LayoutInflater.from(context).inflate(
					ResourcesUtil.getResourceId("media_seek_popu", "layout",
							context), null);
		}
		if (mPopupTimeWindow == null) {
			// The view has not been laid out yet, so these sizes are 0; the real size is passed
			// later through update.
			mPopupTimeWindow = new PopupWindow(mPopupTimeView,
					mPopupTimeView.getWidth(), mPopupTimeView.getHeight(), false);
		}
		mPopupTimeWindow.setFocusable(false);
		mPopupTimeWindow.setTouchable(false);
		if (mPopupQRCodeWindow == null) {
			mPopupQRCodeWindow = new PopupWindow(getContext());

		}
		mPopupQRCodeWindow.setFocusable(false);
		mPopupQRCodeWindow.setTouchable(false);
		if (mPopupNoticeWindow == null) {
			mPopupNoticeWindow = new PopupWindow(getContext());
		}
		mPopupNoticeWindow.setFocusable(false);
		mPopupNoticeWindow.setTouchable(false);

		if (dialogSeekTime == null) {
			dialogSeekTime = mPopupTimeView.findViewById(ResourcesUtil.getResourceId("dialog_Seek_Time","id",context));
		}
		if (rewindForwawrdImage == null) {
			rewindForwawrdImage = mPopupTimeView.findViewById(ResourcesUtil.getResourceId("rewind_forwawrd_iv","id", context));
		}
		mPosition = new int[2];
		pgs = this;
		// A Handler made with no arguments uses the constructing thread's looper, which runs every
		// runnable posted here.
		handler = new Handler();
	}

	public TextView getSeekTimeTv() {
		return dialogSeekTime;
	}

	/**
	 * Removing hideRunnable keeps a hide queued by hidePopupTimeWindow from closing the bubble
	 * while seeking continues.
	 */
	public void updatePopuTime(int current, int seekTo) {
		if (handler != null) {
			updateTimePopupRunnable.setCurrent(current);
			updateTimePopupRunnable.setPosition(seekTo);
			handler.removeCallbacks(hideRunnable);
			handler.post(updateTimePopupRunnable);
		}
	}

	private void updateTimePopupWindow(int current, int position) {
		// Maps the progress value to pixels across the bar: width 1000, max 200, current 50 gives
		// thumb_x 250.
		int thumb_x = (int) (current * (1.0f * getWidth() / getMax()));
		int middle = getHeight() / 2 + 43;
		if (mPopupTimeWindow != null) {
			try {
				getLocationOnScreen(mPosition);
				// The window must be showing before update can move it, so it is shown first and
				// then repositioned.
				mPopupTimeWindow.showAsDropDown(ProgressSeekBar.this,
						mPosition[0], mPosition[1]);
				// Centres the bubble on the thumb with a net -18 pixel shift: thumb_x 250, screen
				// x 40, bubble width 100 gives 250 + 40 - 50 - 18 = 222.
				int x = thumb_x + mPosition[0] - getViewWidth(mPopupTimeView)
						/ 2 + 12 - 30;
				mPopupTimeWindow.update(x, middle,
						getViewWidth(mPopupTimeView),
						getViewHeight(mPopupTimeView));
				dialogSeekTime.setText(formatterM.format(position));
			} catch (Exception e) {
				Log.e("ProgressSeekBar", "showSeekDialog", e);
			}
		}

	}

	public class UpdateTimePopupRunnable implements Runnable {

		private int current;
		private int position;

		public void setCurrent(int current) {
			this.current = current;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public void run() {
			pgs.updateTimePopupWindow(current, position);
		}
	}

	public void updateNoticePopupWindow(View mPopupNoticeView, int current) {
		hidePopupQrWindow();
		hidePopupNoticeWindow();
		mPopupNoticeWindow.setContentView(mPopupNoticeView);
		mPopupNoticeWindow.setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));
		// Same mapping as the time bubble but over a track 22 pixels narrower, and the popup sits
		// lower at half height plus 170.
		int thumb_x = (int) (current * (1.0f * (getWidth() - 22) / getMax()));
		int middle = getHeight() / 2 + 170;
		if (mPopupNoticeWindow != null) {
			try {
				getLocationOnScreen(mPosition);
				mPopupNoticeWindow.showAsDropDown(ProgressSeekBar.this,
						mPosition[0], mPosition[1]);
				int x = thumb_x + mPosition[0]
						- getViewWidth(mPopupNoticeView) / 2 + 12 - 2;
				mPopupNoticeWindow.update(x, middle,
						getViewWidth(mPopupNoticeView) + 30,
						getViewHeight(mPopupNoticeView));
				// Because hidePopupNoticeWindow above removed any earlier pending hide, each new
				// notice stays for a full 3 seconds.
				handler.postDelayed(hideNoticeRunnable, 3000);
			} catch (Exception e) {
				Log.e("ProgressSeekBar", "showSeekDialog", e);
			}
		}

	}

	public void showQRCodePopupWindow(View mPopupQRCodeView, String location,
			String size, boolean isFast) {
		hidePopupNoticeWindow();
		mPopupQRCodeWindow.setContentView(mPopupQRCodeView);
		mPopupQRCodeWindow.setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));
		// location is "x,y"; a missing or malformed value falls back to a fixed position
		String[] split = null;
		// A null split, a single value or a non-number makes the parse below throw; "120,40"
		// places the popup at x 120, y 40.
		if (!(TextUtils.isEmpty(location))) {
			split = location.split(",");
		}
		if (mPopupQRCodeWindow != null) {
			try {
				getLocationOnScreen(mPosition);
				mPopupQRCodeWindow.showAsDropDown(ProgressSeekBar.this,
						mPosition[0], mPosition[1]);
				try {
					mPopupQRCodeWindow.update(Integer.parseInt(split[0]),
							Integer.parseInt(split[1]),
							getViewWidth(mPopupQRCodeView),
							getViewHeight(mPopupQRCodeView));
				} catch (Exception e) {
					e.printStackTrace();
					mPopupQRCodeWindow.update(1460, 210,
							getViewWidth(mPopupQRCodeView),
							getViewHeight(mPopupQRCodeView));

				}
				// isFast picks a 3 second auto-hide instead of 10 seconds.
				resumeHideQRCodePopupWindow(isFast);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Only cancels the pending hide, leaving the popup open until resumeHideQRCodePopupWindow
	 * posts a new one.
	 */
	public void pauseHideQRCodePopupWindow() {
		if (mPopupQRCodeWindow != null && mPopupQRCodeWindow.isShowing()) {
			handler.removeCallbacks(hideQrRunnable);
		}
	}

	public void resumeHideQRCodePopupWindow(boolean isFast) {
		if (mPopupQRCodeWindow != null && mPopupQRCodeWindow.isShowing()) {
			if (!isFast) {
				handler.postDelayed(hideQrRunnable, 10000);
			} else {
				handler.postDelayed(hideQrRunnable, 3000);
			}
		}
	}

	public Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			if (mPopupTimeWindow != null && mPopupTimeWindow.isShowing()) {
				mPopupTimeWindow.dismiss();
			}
		}
	};

	public Runnable hideNoticeRunnable = new Runnable() {
		@Override
		public void run() {
			if (mPopupNoticeWindow != null && mPopupNoticeWindow.isShowing()) {
				mPopupNoticeWindow.dismiss();
			}
		}
	};

	public Runnable hideQrRunnable = new Runnable() {
		@Override
		public void run() {
			if (mPopupQRCodeWindow != null && mPopupQRCodeWindow.isShowing()) {
				mPopupQRCodeWindow.dismiss();
			}

		}
	};

	/**
	 * Cancelling the pending auto-hide first means a stale delayed hide cannot close a popup that
	 * is shown again later.
	 */
	public void hidePopupNoticeWindow() {
		handler.removeCallbacks(hideNoticeRunnable);
		if (mPopupNoticeWindow != null && mPopupNoticeWindow.isShowing()) {
			mPopupNoticeWindow.dismiss();
		}
	}

	public void hidePopupQrWindow() {
		handler.removeCallbacks(hideQrRunnable);
		if (mPopupQRCodeWindow != null && mPopupQRCodeWindow.isShowing()) {
			mPopupQRCodeWindow.dismiss();
		}
	}

	public void hidePopupTimeWindow() {
		if (handler != null) {
			handler.removeCallbacks(hideRunnable);
			// Removing before posting restarts the 2 second delay on each call instead of queueing
			// several hides.
			handler.postDelayed(hideRunnable, 2000);
		}
	}

	public void invalidateNoticePoint(List<Integer> pointTimes) {
		this.pointTimes = pointTimes;

		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.save();
		mPaint.setColor(Color.RED);
		mPaint.setStrokeWidth(5);
		mPaint.setAntiAlias(true);
		if (pointTimes != null) {
			for (Integer pointTime : pointTimes) {
				// Each dot is centred at y 5 with radius 6; the values are not scaled by getMax,
				// so they must already be pixel offsets.
				canvas.drawCircle(pointTime, 5, 6, mPaint);
			}
		}
		canvas.restore();
	}

	public void destory() {
		// With a handler, pending notice and QR hides are cancelled first; both branches then
		// dismiss every popup and drop the windows and the time view.
		if (handler != null) {
			hidePopupNoticeWindow();
			hidePopupQrWindow();
			// This posts a delayed hide that later finds the time window cleared below, so it does
			// nothing.
			hidePopupTimeWindow();
			if (mPopupTimeWindow != null) {
				mPopupTimeWindow.dismiss();}
			if(mPopupNoticeWindow != null){
				mPopupNoticeWindow.dismiss();}
			if(mPopupQRCodeWindow != null){
				mPopupQRCodeWindow.dismiss();}
			mPopupTimeWindow = null;
			mPopupTimeView = null;
			mPopupNoticeWindow = null;
			mPopupQRCodeWindow = null;
			// A second destory call therefore takes the else branch, which skips the handler work.
			handler = null;
		} else {
			if(mPopupTimeWindow != null){
				mPopupTimeWindow.dismiss();}
			if(mPopupNoticeWindow != null){
				mPopupNoticeWindow.dismiss();}
			if(mPopupQRCodeWindow != null){
				mPopupQRCodeWindow.dismiss();}
			mPopupTimeWindow = null;
			mPopupTimeView = null;
			mPopupNoticeWindow = null;
			mPopupQRCodeWindow = null;
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);
	}

	private int getViewWidth(View v) {
		// UNSPECIFIED specs let the view take its natural size, which is then read back as the
		// popup's width.
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		v.measure(w, h);
		return v.getMeasuredWidth();
	}

	private int getViewHeight(View v) {
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		v.measure(w, h);
		return v.getMeasuredHeight();
	}

	/**
	 * isLeft selects the rewind_state drawable, otherwise forward_state, for the image inside the
	 * time bubble.
	 */
	public void setRewindForwawrdImage(boolean isLeft) {
		if (isLeft) {
			rewindForwawrdImage.setImageResource(ResourcesUtil.getResourceId(
					"rewind_state", "drawable", context));
		} else {
			rewindForwawrdImage.setImageResource(ResourcesUtil.getResourceId(
					"forward_state", "drawable", context));
		}
	}
}
