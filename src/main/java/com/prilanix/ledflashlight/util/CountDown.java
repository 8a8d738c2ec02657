/*
 * Adapts Android's CountDownTimer to a listener callback: each tick and the final expiry are
 * forwarded to the listener given at construction, and a null listener turns both events into
 * no-ops.
 */
package com.prilanix.ledflashlight.util;

import android.os.CountDownTimer;

public class CountDown extends CountDownTimer {
	
		private final CountDownListener countDownListener;
		
		public CountDown(long millisInFuture, long countDownInterval, CountDownListener countDownListener) {
			super(millisInFuture, countDownInterval);
			this.countDownListener=countDownListener;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if(countDownListener!=null){
				countDownListener.onCountDownTickInterval();
			}
		}
		
		@Override
		public void onFinish() {
			if(countDownListener!=null){
				countDownListener.onCountDownFinished();
			}
		}
		
		public interface CountDownListener{
			void onCountDownFinished();
			void onCountDownTickInterval();
		}
	
}
