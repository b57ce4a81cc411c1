/*
 * Flickers an image overlay in a rhythm. start makes the view visible and posts run, which reads
 * the rhythm character for the current time slot and hides or shows the image. run then reposts
 * itself at the next slot boundary until stop clears flicking. Slots come from the system clock
 * plus EventListActivity.CurrentTimeDiff, not from when start was called. setAnime separately
 * builds a looping AnimationDrawable background from the same rhythm and the bitmap loaded by
 * setSource.
 */
package com.galtetix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.galtetix.main.EventListActivity;

/**
 * フリッカーのViewです。
 * ImageViewを継承しており、点滅用のオーバーレイとして機能します。
 */
public class FlickerView extends ImageView implements Runnable {
	/** フリッカービューの状態です。 */
	protected boolean flicking;

	protected Context context;
	/** フリッカービューのオーバーレイの元画像です。 */
	protected Bitmap bitmap;
	/** フリッカーのリズムです。1が消灯、2が点灯です。 */
	protected String rhythm = "120012121212120012120012001212";
	/** フリッカーの間の時間間隔です。この間隔にrhythm文字列の一文字の分の時間が対応します。 */
	protected int interval = 250;
	/** フリッカー用のアニメーションです。 */
	AnimationDrawable animation;
	/** フィルターの色です。 */
	public static final int filterColor = Color.parseColor("#000000");

	public FlickerView(Context context) {
		super(context);
		this.setLongClickable(false);
		this.context = context;

		this.flicking = false;
		setBackgroundColor(getResources().getColor(
				android.R.color.background_dark));
	}

	public FlickerView(Context context, AttributeSet aSet) {
		super(context, aSet);
		this.setLongClickable(false);
		this.context = context;

		this.flicking = false;
		setBackgroundColor(getResources().getColor(
				android.R.color.background_dark));
	}

	public void start() {
		this.flicking = true;
		setVisibility(View.VISIBLE);
		post(this);
	}

	public boolean isFlicking() {
		return this.flicking;
	}

	public void stop() {
		this.flicking = false;
		setVisibility(View.GONE);
	}

	/**
	 * フリッカービューのオーバーレイを消します。
	 */
	public void hide() {
		setAlpha(0);
	}

	/**
	 * フリッカービューのオーバーレイを表示させます。
	 */
	public void show() {
		setAlpha(255);
	}

	/**
	 * フリッカービューの元画像を設定します。
	 * 
	 * @param src
	 *            パスです。
	 */
	public void setSource(String src) {
		Log.i("flickView", src);
		try {
			// If loading fails, the exception is only printed and the previous bitmap, possibly
			// null, is set instead.
			bitmap = MediaStore.Images.Media.getBitmap(
					context.getContentResolver(),
					Uri.parse("file://" + src));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		setImageBitmap(bitmap);
	}

	/**
	 * 表示アニメーションをセットします。
	 */
	public void setAnime() {
		{
			animation = new AnimationDrawable();
			animation.setOneShot(false);
			Bitmap blackCanvas = Bitmap.createBitmap(1, 1,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(blackCanvas);
			canvas.drawColor(Color.BLACK);
			BitmapDrawable frame = new BitmapDrawable(bitmap);
			BitmapDrawable blackFrame = new BitmapDrawable(blackCanvas);
			// Each '1' or '2' starts a frame whose length also covers the '0' characters after it;
			// with interval 250, "1200" gives 250 ms black, then 750 ms image. Other characters
			// add no frame.
			for (int i = 0; i < rhythm.length(); i++) {
				if (rhythm.charAt(i) != '0') {
					int v = 1;
					for (int j = i + 1; j < rhythm.length()
							&& rhythm.charAt(j) == '0'; j++)
						v++;
					if (rhythm.charAt(i) == '2')
						animation.addFrame(frame, interval * v);
					else if (rhythm.charAt(i) == '1')
						animation.addFrame(blackFrame, interval * v);
				}
			}
			this.setBackgroundDrawable(animation);
		}
	}

	/**
	 * フリッカーのリズム情報を設定します。
	 * 
	 * @param r
	 *            リズム情報の文字列です。
	 */
	public void setRhythm(String r) {
		this.rhythm = r;
	}

	/**
	 * フリッカーのリズムの刻み時間を設定します。
	 * 
	 * @param i
	 *            刻み時間です。
	 */
	public void setInterval(int i) {
		this.interval = i;
	}

	public void run() {
		// After stop, the callback that was already posted lands here and does not repost, which
		// ends the loop.
		if (!flicking) {
			stop();
		} else {
			// rhythm must be non-empty and interval non-zero, since both are divisors. Example:
			// time 1000 with interval 250 gives slot 4, and index 4 of the default rhythm is '1',
			// so the image hides; a '0' changes nothing and keeps the previous state.
			long s = (System.currentTimeMillis() + EventListActivity.CurrentTimeDiff)
					/ interval;
			int index = (int) (s % rhythm.length());
			if (rhythm.charAt(index) == '1') {
				hide();
			} else if (rhythm.charAt(index) == '2' && flicking) {
				show();
			}
			if (flicking) {
				// The delay lands on the next slot boundary: at time 1100 it is 250 - 100 = 150
				// ms.
				postDelayed(
						this,
						interval
								- (System.currentTimeMillis() + EventListActivity.CurrentTimeDiff)
								% interval);
			}
		}
	}

	/** フリッカービューのタッチリスナです。 */
	protected final OnTouchListener touch = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			stop();
			Log.d("flick", "onTouch");
			// Returning false leaves the touch event unconsumed for other handlers.
			return false;
		}
	};
}
