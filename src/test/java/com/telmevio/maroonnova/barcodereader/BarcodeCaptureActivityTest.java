/*
 * Tests the scanner screen as the issue screen starts it, feeding it what the camera detector and
 * NFC tag intents would deliver. Results show up as chips in scanned_results, a chip opens the
 * dialog tagged "ResultViewDialog", and the Done menu item finishes the activity with a result
 * bundle read through the BarcodeCaptureActivity keys. Private state is reached by reflection:
 * field reads a named declared field, and processor finds the Processor a Detector holds, so a
 * barcode can be handed in on a separate thread as the detector would.
 */
package com.telmevio.maroonnova.barcodereader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.Camera;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.telmevio.maroonnova.AppTest;
import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.barcodereader.ui.camera.CameraSourcePreview;
import com.telmevio.maroonnova.barcodereader.ui.camera.GraphicOverlay;
import com.telmevio.maroonnova.model.Item;
import com.telmevio.maroonnova.ui.activitys.EditUserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The scanner screen (BarcodeCaptureActivity), as the issue screen opens it. */
public class BarcodeCaptureActivityTest extends AppTest {

	/**
	 * The camera preview starts on the preview's surface (and again after a pause), a
	 * barcode the detector reports goes through the tracker to a chip and a box on the overlay, and
	 * Done returns it.
	 */
	@Test
	public void aBarcodeSeenByTheCameraIsReturned() throws Exception {
		// The shadow camera needs the permission granted and a registered back camera with
		// orientation 90 before the activity tries to open it.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		startApp();
		// setup runs the activity through create, start and resume, but the camera only starts
		// once the preview's surface exists.
		ActivityController<BarcodeCaptureActivity> scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, scanIntent()).setup();
		BarcodeCaptureActivity bca = scanner.get();

		CameraSourcePreview preview = bca.findViewById(R.id.preview);
		SurfaceView surface = (SurfaceView) preview.getChildAt(0);
		// the system creates the preview's surface
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			// Robolectric does not create surfaces, so each callback registered on the fake holder
			// is told the surface was created.
			callback.surfaceCreated(surface.getHolder());
		}
		// Idling the main looper runs the start work the surface callback posted.
		shadowOf(Looper.getMainLooper()).idle();
		Object source = field(bca, "mCameraSource");
		Camera camera = (Camera) field(source, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(surface.getHolder(), shadowOf(camera).getPreviewDisplay());
		// The preview's display orientation equals the 90 degrees registered for the back camera.
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		scanner.pause();
		// Pausing must release the camera so other apps can use it; the message reads as the
		// failure text.
		assertTrue("camera kept while paused", shadowOf(camera).isReleased());
		scanner.resume();
		shadowOf(Looper.getMainLooper()).idle();
		// The camera field is read again because resuming opens a new Camera object in place of
		// the released one.
		assertTrue(shadowOf((Camera) field(source, "mCamera")).isPreviewing());

		Barcode barcode = new Barcode();
		barcode.format = Barcode.CODE_128;
		barcode.rawValue = "JER-M";
		// The corner points span x from 10 to 100 and y from 10 to 40, which later sets the drawn
		// box's edges.
		barcode.cornerPoints = new Point[]{new Point(10, 10), new Point(100, 10), new Point(100, 40), new Point(10, 40)};
		SparseArray<Barcode> seen = new SparseArray<>();
		// The SparseArray key is the detection id the detector reports for this barcode.
		seen.put(1, barcode);
		Detector.Processor<Barcode> processor = processor((Detector<?>) field(source, "mDetector"));
		// the detector hands its results over on its own thread
		Thread detectorThread = new Thread(() -> processor.receiveDetections(new Detector.Detections<>(seen, new Frame.Metadata(), true)));
		detectorThread.start();
		detectorThread.join();

		ViewGroup chips = bca.findViewById(R.id.scanned_results);
		waitFor(() -> chips.getChildCount() == 1);
		// The raw value JER-M is resolved to its item and size, so the chip shows "Home Jersey -
		// M".
		assertEquals("Home Jersey - M", ((TextView) chips.getChildAt(0).findViewById(R.id.text)).getText().toString());
		GraphicOverlay<?> overlay = bca.findViewById(R.id.graphicOverlay);
		List<RectF> boxes = new ArrayList<>();
		// The overlay is drawn onto a Canvas that only records each drawRect, so the boxes can be
		// counted and measured.
		overlay.draw(new Canvas() {
			@Override
			public void drawRect(RectF rect, Paint paint) {
				boxes.add(new RectF(rect));
			}
		});
		assertEquals(1, boxes.size());
		// The 320x240 preview turned upright is 240 wide, so the scale is the overlay's width over
		// 240; with an overlay 480 wide the scale is 2 and the box runs from 20 to 200, checked
		// within 1 pixel.
		float scale = overlay.getWidth() / 240f; // the 320x240 preview turned upright, scaled to cover
		assertEquals(10 * scale, boxes.get(0).left, 1);
		assertEquals(100 * scale, boxes.get(0).right, 1);

		shadowOf(bca).clickMenuItem(R.id.action_finish);
		assertTrue(bca.isFinishing());
		Bundle result = shadowOf(bca).getResultIntent().getExtras();
		// The bundle returns every raw value scanned, and getItemResult turns the same bundle into
		// item and size ids.
		assertArrayEquals(new String[]{"JER-M"}, result.getStringArray(BarcodeCaptureActivity.RETURN_BUNDLE_ALL_BARCODES));
		List<BarcodeCaptureActivity.ScannedItem> items = BarcodeCaptureActivity.getItemResult(result);
		assertEquals(1, items.size());
		assertEquals("itm-jersey", items.get(0).getItemId());
		assertEquals("m", items.get(0).getSizeId());
	}

	/**
	 * A tag in the app's format finds its person, a plain tag counts by its id; each shows
	 * as a chip that opens ResultViewDialog (Open shows the person, Remove drops the chip); Done
	 * returns what is left.
	 */
	@Test
	public void nfcTagsBecomeChipsAndDoneReturnsThem() {
		startApp();
		ActivityController<BarcodeCaptureActivity> scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, scanIntent()).setup();
		BarcodeCaptureActivity bca = scanner.get();
		ViewGroup chips = bca.findViewById(R.id.scanned_results);

		// A MIME record of the app's type carries JSON whose id P0002 belongs to Sam Patel.
		scanner.newIntent(tag(new byte[]{1}, NdefRecord.createMime("application/com.telmevio", "{\"v\":1,\"id\":\"P0002\"}".getBytes(StandardCharsets.US_ASCII))));
		// A text record is not in the app's format, so the tag is counted by its id bytes, which
		// the chip shows as "0x04a1".
		scanner.newIntent(tag(new byte[]{0x04, (byte) 0xA1}, NdefRecord.createTextRecord("en", "spare")));
		waitFor(() -> chips.getChildCount() == 2);

		chip(chips, "Sam Patel").performClick();
		AlertDialog samDialog = resultDialog(bca);
		assertEquals("Sam Patel", ((TextView) samDialog.findViewById(R.id.title)).getText().toString());
		// The dialog's neutral button opens the person.
		samDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened;
		// Other started activities may come first, so started intents are taken in turn until one
		// targets EditUserActivity.
		do {
			opened = shadowOf(bca).getNextStartedActivity();
		} while (!EditUserActivity.class.getName().equals(opened.getComponent().getClassName()));
		assertEquals("usr-sam", opened.getStringExtra("com.telmevio.marronnova.UserCloudId"));
		chip(chips, "0x04a1").performClick();
		// The negative button removes the chip, leaving only Sam Patel's.
		resultDialog(bca).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, chips.getChildCount());

		shadowOf(bca).clickMenuItem(R.id.action_finish);
		Bundle result = shadowOf(bca).getResultIntent().getExtras();
		// Only the chip that is left is returned, so the removed tag's id is in no list and the
		// unknown list is empty.
		assertArrayEquals(new String[]{"usr-sam"}, result.getStringArray(BarcodeCaptureActivity.RETURN_BUNDLE_USER_IDS));
		assertArrayEquals(new String[]{"P0002"}, result.getStringArray(BarcodeCaptureActivity.RETURN_BUNDLE_ALL_BARCODES));
		assertEquals(0, result.getStringArray(BarcodeCaptureActivity.RETURN_BUNDLE_UNKNOWN_BARCODES).length);
	}

	/** An archived item is refused on its own: the person scanned before it stays chosen. */
	@Test
	public void anArchivedItemLeavesTheEarlierScans() {
		startApp();
		// The football is made inactive before the scanner starts, so its tag is refused when
		// scanned.
		Item ball = db().getItemById("itm-football");
		ball.setStatus(Item.STATUS_INACTIVE);
		db().updateItem(ball);
		ActivityController<BarcodeCaptureActivity> scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, scanIntent()).setup();
		ViewGroup chips = scanner.get().findViewById(R.id.scanned_results);

		scanner.newIntent(tag(new byte[]{1}, NdefRecord.createMime("application/com.telmevio", "{\"v\":1,\"id\":\"P0002\"}".getBytes(StandardCharsets.US_ASCII))));
		waitFor(() -> chips.getChildCount() == 1);
		scanner.newIntent(tag(new byte[]{2}, NdefRecord.createMime("application/com.telmevio", "{\"v\":1,\"id\":\"BALL-0001\"}".getBytes(StandardCharsets.US_ASCII))));
		// The refusal shows as a toast and adds no chip, while the person's earlier chip stays.
		waitFor(() -> "Item has been archived".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, chips.getChildCount());

		shadowOf(scanner.get()).clickMenuItem(R.id.action_finish);
		Bundle result = shadowOf(scanner.get()).getResultIntent().getExtras();
		// Done still returns the person and the barcode scanned before the archived item.
		assertArrayEquals(new String[]{"usr-sam"}, result.getStringArray(BarcodeCaptureActivity.RETURN_BUNDLE_USER_IDS));
		assertArrayEquals(new String[]{"P0002"}, result.getStringArray(BarcodeCaptureActivity.RETURN_BUNDLE_ALL_BARCODES));
	}

	/** What IssueItemActivity's scan action starts. */
	private Intent scanIntent() {
		// CONTEXT_ISSUE tells the scanner it was started for issuing.
		return new Intent(app, BarcodeCaptureActivity.class)
				.putExtra(BarcodeCaptureActivity.BUNDLE_CONTEXT, BarcodeCaptureActivity.CONTEXT_ISSUE);
	}

	/** What the system delivers for a tag with that id holding one NDEF record. */
	private static Intent tag(byte[] id, NdefRecord record) {
		// The mock tag has only an id, with no technologies or extras, and its single NDEF record
		// goes in the intent's message extra.
		Tag tag = Tag.createMockTag(id, new int[0], new Bundle[0], 0L);
		return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_TAG, tag)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{new NdefMessage(record)});
	}

	/**
	 * Finds the chip whose text matches exactly, and throws AssertionError to fail the test when
	 * none does.
	 */
	private static View chip(ViewGroup chips, String text) {
		for (int i = 0; i < chips.getChildCount(); i++) {
			if (((TextView) chips.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(text)) {
				return chips.getChildAt(i);
			}
		}
		throw new AssertionError("no chip " + text);
	}

	private AlertDialog resultDialog(BarcodeCaptureActivity bca) {
		// Polls until the dialog both exists and is showing, since the chip click shows it later.
		waitFor(() -> dialogOf(bca) != null && dialogOf(bca).isShowing());
		return dialogOf(bca);
	}

	private static AlertDialog dialogOf(BarcodeCaptureActivity bca) {
		DialogFragment f = (DialogFragment) bca.getSupportFragmentManager().findFragmentByTag("ResultViewDialog");
		// A fragment that is being removed counts as no dialog, so a dialog on its way out is not
		// returned as a new one.
		return f == null || f.isRemoving() ? null : (AlertDialog) f.getDialog();
	}

	/** The processor the activity set on its detector: what the detector hands each frame's barcodes. */
	@SuppressWarnings("unchecked")
	private static Detector.Processor<Barcode> processor(Detector<?> detector) throws Exception {
		// Returns the first field declared on Detector whose type is a Processor, read from this
		// detector.
		for (Field f : Detector.class.getDeclaredFields()) {
			if (Detector.Processor.class.isAssignableFrom(f.getType())) {
				f.setAccessible(true);
				return (Detector.Processor<Barcode>) f.get(detector);
			}
		}
		throw new AssertionError("no processor");
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the runtime class's own fields, not at inherited ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
