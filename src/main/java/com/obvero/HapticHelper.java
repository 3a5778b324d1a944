/*
 * Plays vibration patterns and predefined haptic effects on the current Unity activity. The
 * constructor captures the activity's vibrator and root view, so that activity must exist first.
 * Waveforms built by CreateShape can be played at once or stored in a list and replayed by 1-based
 * id, and trigger maps small ids to system effects on newer Android versions.
 */
package com.obvero;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.O)
public class HapticHelper {
	private final Vibrator vibrator;
	private final View view;
	/**
	 * Shapes kept for triggerShape; id n is the element at index n - 1.
	 */
	private final ArrayList<VibrationEffect> registeredShapes;

	public VibrationEffect CreateShape(long[] timings, int[] amplitudes) {
		VibrationEffect shape;

		// Without one amplitude per timing, the timings-only waveform is used, which alternates
		// off and on at default amplitude; -1 means play once without repeating.
		if (amplitudes == null || amplitudes.length != timings.length)
			shape = VibrationEffect.createWaveform(timings, -1);
		else
			shape = VibrationEffect.createWaveform(timings, amplitudes, -1);

		return shape;
	}

	public String GetManufacturer()
	{
		return Build.MANUFACTURER;
	}

	public HapticHelper() {
		vibrator = UnityPlayer.currentActivity.getSystemService(Vibrator.class);
		// Root view of the content area, used for performHapticFeedback in trigger.
		view = UnityPlayer.currentActivity.findViewById(android.R.id.content).getRootView();
		registeredShapes = new ArrayList<VibrationEffect>();
	}

	/**
	 * Returns false, with a debug log naming the reason, for a null context, a system below API
	 * 26, or a missing vibrator.
	 */
	public boolean hasVibrator(Context context) {
		if (context == null) {
			Log.d("[TDSSDK][Haptic]", "Context is null.");
			return false;
		}

		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			Log.d("[TDSSDK][Haptic]", "Version is lower than Oreo (API level 26).");
			return false;
		} else {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator == null) {
				Log.d("[TDSSDK][Haptic]", "Vibrator is null.");
				return false;
			} else if (!vibrator.hasVibrator()) {
				Log.d("[TDSSDK][Haptic]", "Hardware does not have a vibrator.");
				return false;
			}
		}
		return true;
	}

	public boolean hasAmplitudeControl(Context context) {
		boolean hasVibrator = hasVibrator(context);

		if (!hasVibrator){ //logs done in hasVibrator()
			return false;
		}
		else {
			// Non-null here because hasVibrator already returned true for the same context.
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if (!vibrator.hasAmplitudeControl()) {
				Log.d("[TDSSDK][Haptic]", "Vibrator does not have amplitude control." );
				return false;
			}
			else {
				Log.d("[TDSSDK][Haptic]", "Vibrator has amplitude control, default amplitude: "+VibrationEffect.DEFAULT_AMPLITUDE);
				return true;
			}
		}
	}

	public void stopVibrating() { vibrator.cancel(); }

	public int registerShape(long[] timings, int[] amplitudes) {
		VibrationEffect shape = CreateShape(timings, amplitudes);
		registeredShapes.add(shape);

		// The new size is the new shape's 1-based id: the first registration returns 1 and is
		// stored at index 0.
		return registeredShapes.size();
	}

	public void triggerRaw(long[] timings, int[] amplitudes) {
		VibrationEffect shape = CreateShape(timings, amplitudes);
		vibrator.vibrate(shape);
	}

	// Shape ids are 1-based, as returned by registerShape().
	public void triggerShape(int shapeId) {
		if (shapeId <= 0 || shapeId > registeredShapes.size()) { return; }

		VibrationEffect shape = registeredShapes.get(shapeId - 1);
		vibrator.vibrate(shape);
	}

	public void trigger(int id)
	{
		// Below API 29 ids are treated as registered shape ids, so id 0 does nothing there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			triggerShape(id);
			return;
		}

		switch (id) {
		case 0:
			vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK));
			break;
		case 1:
		case 2:
			// Ids 1 and 2 use CONFIRM from API 30 and VIRTUAL_KEY on API 29; ids 4 to 6 do the
			// same with REJECT and LONG_PRESS.
			view.performHapticFeedback(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
					? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.VIRTUAL_KEY);
			break;
		case 3:
			vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK));
			break;
		case 4:
		case 5:
		case 6:
			view.performHapticFeedback(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
					? HapticFeedbackConstants.REJECT : HapticFeedbackConstants.LONG_PRESS);
			break;
		default:
			// Any other id, such as 7 or -1, gives a 100 ms one-shot at default amplitude.
			vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
		}
	}
}
