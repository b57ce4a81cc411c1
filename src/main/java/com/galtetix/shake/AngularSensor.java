/*
 * Reduces each sensor reading to one value from Util.MaxAbs over its three axes and shows it
 * through the player's Toast. When that value's absolute size reaches sensitivity, it plays
 * PlaySound1 or PlaySound2 depending on the value's sign. No time delay is applied here; only the
 * latch stops repeats.
 */
package com.galtetix.shake;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.galtetix.TiUtil.Util;
import com.galtetix.iface.ISoundPlay;

public class AngularSensor implements SensorEventListener
{
	private ISoundPlay player;

	public AngularSensor(ISoundPlay soundPlayer)
	{
		player = soundPlayer;
	}

	private float sensitivity = 7.5f;

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	public void onSensorChanged(SensorEvent event)
	{
		getAngularSpeed(event);
	}

	public void SetSensitivity(float sensitivity)
	{
		this.sensitivity = sensitivity;
	}

	private boolean isTriggered = false;
	
	private void getAngularSpeed(SensorEvent event)
	{
		float x, y, z;
		float[] values = event.values;
		x = values[0];
		y = values[1];
		z = values[2];

		double amount;
		amount = Util.MaxAbs(x,y,z);
		player.Toast("max:"+amount);
		// Example: a value of -8 reaches the default 7.5 and, if not latched, plays PlaySound2.
		if (Math.abs(amount) < sensitivity)
		{
			isTriggered = false;
		}
		else
		{
			if(!isTriggered)
			{
				isTriggered=true;
				if (amount > 0)
				{
					player.PlaySound1();
				}
				else
				{
					player.PlaySound2();
				}
			}
		}
	}
}
