/*
 * Robolectric tests for profile-side pages: web screens loading their addresses, the image grid
 * that adds to Bimp.drr, and the map screen. The map is tested both with a point passed in the
 * Intent and with the device's position. Bimp.drr is a static list shared by all tests, so it is
 * cleared after each one. Location tests grant the permission and turn GPS on through the shadowed
 * LocationManager before building the screen. One test also swaps in a Geocoder shadow that
 * returns a fixed address list.
 */
package com.zallevia.dldq.main;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.GridView;
import android.widget.TextView;
import android.view.View;
import android.webkit.WebView;

import com.tencent.tencentmap.mapsdk.map.MapView;
import com.zallevia.dldq.R;
import com.zallevia.dldq.gallary.Bimp;
import com.zallevia.dldq.gallary.ImageGridActivity;
import com.zallevia.dldq.gallary.ImageItem;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ProfilePagesTest extends ProfileTestBase {

	private static Intent intent(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}

	private static String title(Activity screen) {
		return ((TextView) screen.findViewById(R.id.dldq_actionbar_title)).getText().toString();
	}

	private static WebView web(Activity screen, int id) {
		return (WebView) screen.findViewById(id);
	}

	@Test
	public void webPagesLoadTheirAddressIntoTheWebView() {
		String me = loginCopyOf("6").getUserId();
		AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
		assertEquals("用户协议", title(agreement));
		assertEquals("http://server.example:8080/protocol",
				shadowOf(web(agreement, R.id.dldq_agreement_webview)).getLastLoadedUrl());

		MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
		// The wallet page's address carries the logged-in user's id as a query parameter, unlike
		// the fixed agreement address.
		assertEquals("https://api.example:8080/finance/mywallet?userId=" + me,
				shadowOf(web(wallet, R.id.star_history_webview)).getLastLoadedUrl());

		HDPageActivity hd = Robolectric.buildActivity(HDPageActivity.class,
				intent(HDPageActivity.class).putExtra("url", "http://server.example:8080/hd/spring")).setup().get();
		WebView page = web(hd, R.id.star_history_webview);
		assertEquals("http://server.example:8080/hd/spring", shadowOf(page).getLastLoadedUrl());
		// the page names the screen, and its links open in the same view
		shadowOf(page).getWebChromeClient().onReceivedTitle(page, "春季买手节");
		assertEquals("春季买手节", title(hd));
		// true means the screen handles the link itself, by loading it into the same view.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://server.example:8080/hd/2"));
		assertEquals("http://server.example:8080/hd/2", shadowOf(page).getLastLoadedUrl());
	}

	@After
	public void clearChosenImages() {
		// Bimp.drr is static, so without clearing it, chosen paths would carry over into the next
		// test.
		Bimp.drr.clear();
	}

	private static ImageItem image(String path) {
		ImageItem item = new ImageItem();
		item.imagePath = path;
		return item;
	}

	@Test
	public void theImageGridAddsThePickedImagesToTheChosenOnesUpToNine() {
		ArrayList<ImageItem> album = new ArrayList<ImageItem>();
		for (int i = 1; i <= 4; i++)
			album.add(image("/sdcard/DCIM/img" + i + ".jpg"));
		// Seven paths are already chosen before the grid opens, leaving room for two more under
		// the limit of nine.
		Bimp.drr.addAll(Arrays.asList("/sdcard/a.jpg", "/sdcard/b.jpg", "/sdcard/c.jpg", "/sdcard/d.jpg",
				"/sdcard/e.jpg", "/sdcard/f.jpg", "/sdcard/g.jpg"));
		ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class,
				intent(ImageGridActivity.class).putExtra(ImageGridActivity.EXTRA_IMAGE_LIST, album)).setup().get();
		GridView view = (GridView) grid.findViewById(R.id.gridview);
		assertEquals(4, view.getAdapter().getCount());
		View[] cells = new View[4];
		for (int i = 0; i < 4; i++)
			cells[i] = view.getAdapter().getView(i, null, view);
		// Cell 3 is picked, cell 0 is picked and dropped again, and cell 1 is picked, so img4 and
		// img2 are added in that order.
		cells[3].findViewById(R.id.image).performClick();
		cells[0].findViewById(R.id.image).performClick();
		cells[0].findViewById(R.id.image).performClick();
		cells[1].findViewById(R.id.image).performClick();
		assertEquals(View.VISIBLE, cells[1].findViewById(R.id.isselected).getVisibility());
		assertEquals(View.GONE, cells[0].findViewById(R.id.isselected).getVisibility());
		// 7 chosen before and 2 now make 9
		cells[2].findViewById(R.id.image).performClick();
		idle(0);
		assertEquals("已达到可选图片的最大数量", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, cells[2].findViewById(R.id.isselected).getVisibility());

		grid.findViewById(R.id.dldq_actionbar_right).performClick();
		assertTrue(grid.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
		// New paths are appended in click order after the seven earlier ones. Positions 5 to 8
		// therefore hold f, g, img4 and img2, and the dropped cell 0 is absent.
		assertEquals(Arrays.asList("/sdcard/f.jpg", "/sdcard/g.jpg", "/sdcard/DCIM/img4.jpg", "/sdcard/DCIM/img2.jpg"),
				Bimp.drr.subList(5, 9));
	}

	/**
	 * Lays out and draws the map onto a 480 by 640 bitmap. The check is only that drawing throws
	 * nothing.
	 */
	private static void draws(MapView map) {
		map.layout(0, 0, 480, 640);
		map.draw(new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void theMapShowsAPassedPoint() {
		TecentMapActivity screen = Robolectric.buildActivity(TecentMapActivity.class,
				intent(TecentMapActivity.class).putExtra("latitude", 35.6595).putExtra("longitude", 139.7005))
				.setup().get();
		MapView map = (MapView) screen.findViewById(R.id.mapviewOverlay);
		// The centre is kept in millionths of a degree, so 35.6595 becomes 35659500.
		assertEquals(35659500, map.getMapCenter().getLatitudeE6());
		assertEquals(139700500, map.getMapCenter().getLongitudeE6());
		assertEquals(17, map.getZoomLevel());
		// When a point is passed in, the screen hides the button that would send a place back.
		assertEquals(View.GONE, screen.findViewById(R.id.dldq_actionbar_right).getVisibility());
		draws(map);
	}

	/** Robolectric's geocoder knows places per instance; the location stand-in makes its own. */
	@Implements(Geocoder.class)
	public static class ShadowPlaceGeocoder {
		/**
		 * Static so a test can set it before the screen creates its own Geocoder. getFromLocation
		 * returns it whatever the coordinates or maxResults. isPresent returns true so the screen
		 * goes on to ask.
		 */
		static List<Address> places;

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return places;
		}
	}

	/** The location permission granted and GPS switched on. */
	private static LocationManager gpsOn() {
		Application app = RuntimeEnvironment.getApplication();
		// Both the permission and an enabled GPS provider are set before any screen is built.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return locations;
	}

	private static Location gpsAt(double latitude, double longitude, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(time);
		return location;
	}

	@Test
	@Config(shadows = ShadowPlaceGeocoder.class)
	public void theMapAsksForTheDevicesPlaceAndSendsItBack() {
		LocationManager locations = gpsOn();
		// The simulated position is delivered before the screen starts, so it must show up there
		// once the main thread runs.
		Location here = gpsAt(31.2304, 121.4737, System.currentTimeMillis());
		here.setAccuracy(25);
		shadowOf(locations).simulateLocation(here);
		Address address = new Address(Locale.CHINA);
		address.setAddressLine(0, "上海市黄浦区人民大道200号");
		ShadowPlaceGeocoder.places = Arrays.asList(address);

		TecentMapActivity screen = Robolectric.buildActivity(TecentMapActivity.class).setup().get();
		// While the position is awaited, a progress dialog shows. idle(0) delivers the position,
		// closes the dialog and centres the map at 31.2304, that is 31230400.
		assertEquals("正在确定你的位置...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		idle(0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		MapView map = (MapView) screen.findViewById(R.id.mapviewOverlay);
		assertEquals(31230400, map.getMapCenter().getLatitudeE6());
		draws(map);

		screen.findViewById(R.id.dldq_actionbar_right).performClick();
		assertTrue(screen.isFinishing());
		Intent sent = shadowOf(screen).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The result carries the device's coordinates and the first address line from the geocoder
		// shadow.
		assertEquals(31.2304, sent.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(121.4737, sent.getDoubleExtra("longitude", 0), 1e-9);
		assertEquals("上海市黄浦区人民大道200号", sent.getStringExtra("address"));
	}

	@Test
	public void theMapFollowsTheDeviceAcrossAPauseWithOneWaitDialog() {
		LocationManager locations = gpsOn();
		shadowOf(locations).simulateLocation(gpsAt(31.2304, 121.4737, System.currentTimeMillis()));

		// paused and resumed before the first fix: the one wait dialog left closes with the fix
		ActivityController<TecentMapActivity> screen = Robolectric.buildActivity(TecentMapActivity.class)
				.create().start().resume();
		ProgressDialog first = (ProgressDialog) ShadowDialog.getLatestDialog();
		screen.pause().resume().visible();
		assertFalse(first.isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// after a fix, leaving and coming back keeps following the device
		screen.pause().resume();
		// The second position is timed 1000 ms after the first, and idle(5000) lets it arrive. A
		// centre of 31240000 shows the screen still follows the device after the second pause and
		// resume.
		shadowOf(locations).simulateLocation(gpsAt(31.2400, 121.4900, System.currentTimeMillis() + 1000));
		idle(5000);
		MapView map = (MapView) screen.get().findViewById(R.id.mapviewOverlay);
		assertEquals(31240000, map.getMapCenter().getLatitudeE6());
	}
}
