/*
 * Walks the buyer upgrade screens as a new copy of a seeded user, so uploads and status changes
 * stay out of other tests. pick taps a document slot, checks the chooser row and returns the
 * intent the screen started. fromGallery and fromCamera then answer that intent as the gallery, or
 * the camera followed by crop, would. The data test uploads all five documents in SLOTS order and
 * checks each through the toast, the preview, the stored user field and the backend's file store.
 */
package com.zallevia.dldq.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevia.dldq.R;
import com.zallevia.dldq.backend.Json;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class UpgradeTest extends ProfileTestBase {

	/** The document slots in the order of user.upload.auth's uploadFlag 2..6, and where each is stored. */
	private static final int[] SLOTS = { R.id.adorwork_view, R.id.local_address_view, R.id.local_bill_view,
			R.id.logistics_view, R.id.local_user_pic_view };
	/**
	 * PREVIEWS and STORED follow SLOTS index for index, so one i picks the slot, its preview
	 * ImageView and the user field that gets the uploaded path.
	 */
	private static final int[] PREVIEWS = { R.id.adorwork_image, R.id.local_address_image, R.id.local_bill_image,
			R.id.logistics_image, R.id.local_user_pic_image };
	private static final String[] STORED = { "ADorWorkImageUrl", "localAddressImageUrl", "localBillImageUrl",
			"logisticsImageUrl", "localUserPicImageUrl" };

	private static String title(Activity screen) {
		return ((TextView) screen.findViewById(R.id.dldq_actionbar_title)).getText().toString();
	}

	@Test
	public void theIntroScreensLeadThroughTheProfileAndOnlyTheVBuyerOneOnToTheDocuments() {
		loginCopyOf("2");
		UpgradeToBuyerActivity buyer = Robolectric.buildActivity(UpgradeToBuyerActivity.class).setup().get();
		// The buyer intro's right button leads to the profile, which hides its right button there,
		// so this path does not go on to the documents.
		buyer.findViewById(R.id.dldq_actionbar_right).performClick();
		Intent toProfile = shadowOf(buyer).getNextStartedActivity();
		PersonalInfoActivity profile = Robolectric.buildActivity(PersonalInfoActivity.class, toProfile).setup().get();
		assertEquals("完善资料", title(profile));
		assertEquals(View.GONE, profile.findViewById(R.id.dldq_actionbar_right).getVisibility());

		UpgradeToVBuyeMainActivity vbuyer = Robolectric.buildActivity(UpgradeToVBuyeMainActivity.class).setup().get();
		vbuyer.findViewById(R.id.upgrade_vbuyer_btn).performClick();
		profile = Robolectric.buildActivity(PersonalInfoActivity.class, shadowOf(vbuyer).getNextStartedActivity())
				.setup().get();
		assertEquals("完善资料", title(profile));
		// Reached from the V-buyer intro, the same profile screen has a right button that opens
		// the documents screen.
		profile.findViewById(R.id.dldq_actionbar_right).performClick();
		assertEquals(UpgradeToVBuyerDataActivity.class.getName(),
				shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
	}

	/** Taps the slot and picks the menu row (0 camera, 1 gallery); answers the intent it starts. */
	private static Intent pick(Activity screen, int slot, int row) {
		screen.findViewById(slot).performClick();
		ViewGroup menu = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.content_list);
		// Row 0 must read 拍照 and row 1 从相册选择, so a change in the menu order fails here.
		assertEquals(row == 0 ? "拍照" : "从相册选择", ((TextView) menu.getChildAt(row)).getText().toString());
		menu.getChildAt(row).performClick();
		return shadowOf(screen).getNextStartedActivity();
	}

	/** The gallery writes the chosen (cropped) photo where the screen asked and answers OK. */
	private static void fromGallery(Activity screen, int slot, String seedImage) throws IOException {
		Intent gallery = pick(screen, slot, 1);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
		// The screen names an output file in EXTRA_OUTPUT; the seed image is written there before
		// answering, as the gallery would save the cropped photo.
		File out = new File(((Uri) gallery.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (InputStream in = UpgradeTest.class.getResourceAsStream("/img/" + seedImage);
				OutputStream o = new FileOutputStream(out)) {
			in.transferTo(o);
		}
		// The result carries no data, so the screen must read the photo from the file it named.
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, null);
	}

	/** The camera answers OK, then the crop screen it opens answers the cropped bitmap. */
	private static void fromCamera(Activity screen, int slot) {
		Intent camera = pick(screen, slot, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera answers with no data, after which the screen starts a crop; that crop is
		// answered with a 300x300 bitmap under data.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xff3366cc);
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
	}

	@Test
	public void eachDocumentIsUploadedAndRecordedAndNextNeedsAllFive() throws IOException {
		loginCopyOf("2");
		UpgradeToVBuyerDataActivity data = Robolectric.buildActivity(UpgradeToVBuyerDataActivity.class).setup().get();
		assertEquals("认证买手资料", title(data));
		for (int i = 0; i < 5; i++) {
			// Resetting each round means the wait sees only this upload's toast.
			ShadowToast.reset();
			// The fifth slot goes through the camera, the first four through the gallery with
			// goods_1 to goods_4.
			if (i == 4)
				fromCamera(data, SLOTS[i]);
			else
				fromGallery(data, SLOTS[i], "goods_" + (i + 1) + ".png");
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("资料上传成功", ShadowToast.getTextOfLatestToast());
			assertTrue(((ImageView) data.findViewById(PREVIEWS[i])).getDrawable() instanceof BitmapDrawable);
			String path = Json.str(me(), STORED[i]);
			// The stored path must start with /UserFile/ and the backend must hold a file under
			// it.
			assertTrue(path, path.startsWith("/UserFile/"));
			assertNotNull(backend.fileData(path));
			// After four uploads next is refused with a toast and nothing is started.
			if (i == 3) {
				data.findViewById(R.id.dldq_actionbar_right).performClick();
				assertEquals("请上传全部认证资料", ShadowToast.getTextOfLatestToast());
				assertNull(shadowOf(data).getNextStartedActivity());
			}
		}
		// With all five uploaded, the server's confirmStatus is 0 (-1 would mean missing), and the
		// app's user holds the stored picture path with a host prefix added.
		assertEquals(0, Json.integer(me(), "confirmStatus", -1));
		assertEquals("http://dldqcdn.b0.upaiyun.com" + Json.str(me(), "localUserPicImageUrl"),
				DldqApplication.getInstance().getLoginUser().getLocalUserPicImageUrl());

		// Next then finishes the data screen and opens the done screen.
		data.findViewById(R.id.dldq_actionbar_right).performClick();
		assertTrue(data.isFinishing());
		Intent done = shadowOf(data).getNextStartedActivity();
		assertEquals(VBuyerDoneActivity.class.getName(), done.getComponent().getClassName());
		assertEquals(0, DldqApplication.getInstance().getLoginUser().getConfirmStatus());
		VBuyerDoneActivity doneScreen = Robolectric.buildActivity(VBuyerDoneActivity.class, done).setup().get();
		doneScreen.findViewById(R.id.upgrade_vbuyer_ok).performClick();
		assertTrue(doneScreen.isFinishing());
	}

	@Test
	public void aFailedUploadSaysSoAndRecordsNothing() throws IOException {
		loginCopyOf("4");
		UpgradeToVBuyerDataActivity data = Robolectric.buildActivity(UpgradeToVBuyerDataActivity.class).setup().get();
		ShadowToast.reset();
		// stopServing makes the upload fail; serveAgain in finally restores the backend even if
		// the wait fails.
		backend.stopServing();
		try {
			fromGallery(data, SLOTS[1], "goods_2.png");
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		} finally {
			backend.serveAgain();
		}
		assertEquals("修改失败，请稍后重试", ShadowToast.getTextOfLatestToast());
		// Nothing is stored on the server and the app's user has no address image.
		assertNull(Json.str(me(), STORED[1]));
		assertNull(DldqApplication.getInstance().getLoginUser().getLocalAddressImageUrl());
	}

	@Test
	public void aCancelledPickOrPhotoUploadsAndCropsNothing() {
		loginCopyOf("4");
		UpgradeToVBuyerDataActivity data = Robolectric.buildActivity(UpgradeToVBuyerDataActivity.class).setup().get();
		// A cancelled photo starts no crop, and a cancelled gallery pick leaves the chooser dialog
		// closed.
		shadowOf(data).receiveResult(pick(data, SLOTS[0], 0), Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(data).getNextStartedActivity());
		shadowOf(data).receiveResult(pick(data, SLOTS[1], 1), Activity.RESULT_CANCELED, null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theIdcardDonePageClosesOnOk() {
		// The done page needs no login; both actionbar buttons are hidden and OK closes it.
		IdcardDoneActivity done = Robolectric.buildActivity(IdcardDoneActivity.class).setup().get();
		assertEquals("提交成功", title(done));
		assertEquals(View.GONE, done.findViewById(R.id.dldq_actionbar_back).getVisibility());
		assertEquals(View.GONE, done.findViewById(R.id.dldq_actionbar_right).getVisibility());
		done.findViewById(R.id.upgrade_idcard_ok).performClick();
		assertTrue(done.isFinishing());
	}
}
