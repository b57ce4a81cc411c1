/*
 * Same flow as the acceleration listener, with a default threshold of 1 g. Each reading's
 * magnitude over standard gravity is compared to the threshold, a latch allows one sound per
 * crossing, and the sign test on Util.MaxAbs picks PlaySound1 or PlaySound2.
 */
package com.galtetix.shake;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.galtetix.TiUtil.Util;
import com.galtetix.iface.ISoundPlay;

public class LinearAcceleratorSensor implements SensorEventListener
{
	private ISoundPlay player;
	public LinearAcceleratorSensor(ISoundPlay soundPlayer)
	{
		player = soundPlayer;
		updateTime();
	}

	private float threshold = 1f;
	private long delay = 10;
	
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
	public void setThreshold(float threshold)
	{
		this.threshold = threshold;
	}
	public void setDelay(int delay)
	{
		this.delay = delay;
	}
	public void onSensorChanged(SensorEvent event)
	{
		// After a sound, readings are ignored until delay ms pass, and lastUpdate starts at
		// construction, so the first delay ms after creation are ignored too.
		if(lastUpdate + delay<=System.currentTimeMillis())
			getAccelerometer(event);
	}
	private boolean isTriggered = false;
	private void getAccelerometer(SensorEvent event)
	{
		float[] values = event.values;
		// Movement
		double x = values[0];
		double y = values[1];
		double z = values[2];

		// Example: (3, 4, 0) has length 5, about 0.51 g, below the default 1, so the latch is
		// cleared.
		double amount = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		player.Toast("max:"+amount);
		if (amount < threshold)
		{
			isTriggered = false;
		}
		else
		{
			if(!isTriggered)
			{
				isTriggered=true;
				if(Util.MaxAbs(x, y, z)>0)
				{
					player.PlaySound1();
				}
				else
				{
					player.PlaySound2();					
				}
				updateTime();
			}
		}
	}

	private long lastUpdate;
	private void updateTime()
	{
		lastUpdate = System.currentTimeMillis();
	}
}
