/*
 * Sends and receives emoji, photos, videos, places and contact cards through the chat screen, with
 * kim on the app and lee as a raw socket peer on the same server. setUp points Common's static
 * storage paths at this test's external storage, starts server and service, joins lee, registers
 * and logs in kim, creates the 1:1 conversation and opens MessageActivity on it; FakeProvider is
 * registered for the media and contacts authorities with an emptied static row each test fills.
 * Outgoing messages are read from the peer with received(), and incoming ones, sent by the peer,
 * are awaited with rows(n) on the chat list's adapter. attach clicks an attachment button, checks
 * the action it started for a result and feeds a result back.
 */
package kr.peldalio.conversations.ui;

import static kr.peldalio.conversations.TestHost.idle;
import static kr.peldalio.conversations.TestHost.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import chatserver.ChatServer;
import kr.peldalio.conversations.FakeProvider;
import kr.peldalio.conversations.Peer;
import kr.peldalio.conversations.R;
import kr.peldalio.conversations.TestHost;
import kr.peldalio.conversations.entities.Conversation;
import kr.peldalio.conversations.entities.Message;
import kr.peldalio.conversations.gallery.AlbumViewPager;
import kr.peldalio.conversations.gallery.ImageGrid;
import kr.peldalio.conversations.services.XmppConnectionService;
import kr.peldalio.conversations.xmpp.jid.Jid;

// Emoji, photos, videos, places and contact cards through the real chat screen,
// XmppConnectionService and the chat server stand-in: kim uses the app, lee is a raw-socket peer.
// The gallery, the contacts and the location come from Robolectric's stand-ins (a content
// provider, ShadowLocationManager).
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	private ChatServer server;
	private XmppConnectionService service;
	private Peer lee;
	private Conversation conversation;
	private MessageActivity chat;
	/**
	 * The chat screen's message list; row() builds views from its adapter.
	 */
	private ListView list;
	// Where the album saves a copy.
	private File saved;

	@Before
	public void setUp() throws Exception {
		// On a device the external storage stays the same while the process lives; Robolectric
		// gives each test a new one, and Common computes its paths once.
		Common.LocalDataFolder = Environment.getExternalStorageDirectory() + "/AM/emoji/";
		// The trailing "." is followed directly by the conversation uuid, as the folder
		// expressions below show.
		Common.ex_storage = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AM/.";
		server = TestHost.startChatServer();
		service = TestHost.startService(server.getPort());
		// lee registers and connects over its own socket; what kim sends to lee is read back here.
		lee = Peer.join(server.getPort(), "lee", "이영희");
		TestHost.register(service, "kim", "김철수");
		TestHost.loggedIn("kim");
		// The 1:1 conversation with lee (false means not a room), created before the chat screen
		// opens on its uuid.
		conversation = service.findOrCreateConversation(service.getAccounts().get(0),
				Jid.fromString("lee@openfire.chat.example"), false);
		chat = TestHost.open(MessageActivity.class, new Intent(service, MessageActivity.class)
				.setType(MessageActivity.VIEW_CONVERSATION).putExtra(MessageActivity.CONVERSATION, conversation.getUuid()));
		list = (ListView) chat.findViewById(R.id.messages_view);
		// The album saves copies into Pictures/AM; one test puts a plain file there to make saving
		// fail.
		saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AM");
		// Clears whatever an earlier fill left in the shared static row before this test fills it.
		FakeProvider.row.clear();
		Robolectric.setupContentProvider(FakeProvider.class, "media");
		// The same provider answers contact picks under the contacts authority.
		Robolectric.setupContentProvider(FakeProvider.class, "com.android.contacts");
	}

	@After
	public void tearDown() throws Exception {
		// The peer's socket is closed before its server stops.
		lee.close();
		server.stop();
	}

	private View row(int i) {
		// A fresh view from the adapter each call, reflecting its current items.
		return list.getAdapter().getView(i, null, list);
	}

	private void rows(int count) throws Exception {
		// Polls until the chat list holds exactly count messages.
		TestHost.waitFor(() -> list.getAdapter().getCount() == count);
	}

	// The next message lee gets with a body.
	private Map<String, String> received() throws Exception {
		Map<String, String> got = lee.waitForMessage();
		// Messages without a body are skipped, so the loop returns the first one with a body.
		while (!got.containsKey("body")) {
			got = lee.waitForMessage();
		}
		return got;
	}

	// Taps the attachment button and answers the screen it starts with the result.
	private void attach(int button, String action, Intent result) {
		chat.findViewById(button).performClick();
		// getNextStartedActivityForResult consumes the request, and receiveResult delivers the
		// answer to the chat's onActivityResult with the matching request code.
		final Intent started = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(action, started.getAction());
		shadowOf(chat).receiveResult(started, Activity.RESULT_OK, result);
	}

	private File picture(String name, int width, int height) throws Exception {
		final File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
		file.getParentFile().mkdirs();
		// The image format comes from the extension, so "IMG_0001.png" is written as png; the
		// pixels are left black.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), name.substring(name.lastIndexOf('.') + 1), file);
		return file;
	}

	@Test
	public void emojiIsPickedPreviewedSentAndShownOnBothSides() throws Exception {
		// the first chat unpacks the bundled sets; a button for each
		TestHost.waitFor(() -> chat.pd != null && !chat.pd.isShowing());
		// Sorted because only the set names are checked here, not their order.
		assertEquals(Arrays.asList("hand", "heart", "smile"), chat.mNewList.stream().sorted().toList());
		// Each unpacked set has a thumbnail folder holding a png named after the set.
		assertTrue(new File(Common.LocalDataFolder + "heart/thumnail/heart.png").isFile());
		chat.findViewById(R.id.btnWallImoji).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.emojiView).getVisibility());
		// Button index 1 matches index 1 of mNewList, which the next lines rely on.
		chat.findViewById(R.id.emoji_name1).performClick();
		idle();
		final String set = chat.mNewList.get(1);
		// The first emoji cell on the current pager page shows a preview before anything is sent.
		chat.findViewById(R.id.emoji_pager).findViewById(R.id.emoji_01).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.emojiPreviewLayer).getVisibility());
		chat.findViewById(R.id.textSendButton).performClick();
		// Sending hides the preview.
		assertEquals(View.GONE, chat.findViewById(R.id.emojiPreviewLayer).getVisibility());
		final Map<String, String> got = received();
		// The emoji name is the set name followed by a two-digit number; the message also carries
		// fileType "emoji".
		assertTrue(got.get("emoji").matches(set + "_0[1-4]\\.png"));
		assertEquals("emoji", got.get("fileType"));
		rows(1);
		// An emoji row shows an image rather than text.
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.message_image).getVisibility());
		// lee's emoji: the same file from kim's own sets
		lee.send("kim", "", "emoji", "hand_02.png", "fileType", "emoji", "seq", "2");
		// lee's emoji names a file from kim's own sets, so it needs no download.
		rows(2);
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.message_image).getVisibility());
		assertEquals(View.GONE, row(1).findViewById(R.id.message_body).getVisibility());
		// with six sets, the sixth button opens the sixth
		final Path hand = Paths.get(Common.LocalDataFolder, "hand");
		// Files.walk visits each directory before its contents, so each directory copy creates the
		// folder before the files go into it; the result is six sets.
		for (final String copy : new String[] {"set4", "set5", "set6"}) {
			try (Stream<Path> files = Files.walk(hand)) {
				for (final Path file : (Iterable<Path>) files::iterator) {
					Files.copy(file, Paths.get(Common.LocalDataFolder, copy).resolve(hand.relativize(file)));
				}
			}
		}
		// A new chat screen reads the six sets from storage again.
		final MessageActivity again = TestHost.open(MessageActivity.class, chat.getIntent());
		again.findViewById(R.id.emoji_name5).performClick();
		// The sixth button (index 5) opens the sixth set.
		assertEquals(again.mNewList.get(5), again.pagerName);
	}

	@Test
	public void photosGoBothWaysAndTheAlbumBrowsesSavesSharesDeletes() throws Exception {
		final File photo = picture("IMG_0001.png", 64, 48);
		// The media provider row's DATA column gives the app the picked file's path.
		FakeProvider.row.put(MediaStore.Images.Media.DATA, photo.getPath());
		attach(R.id.chat_pad_menu_photo_bottom, Intent.ACTION_GET_CONTENT,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Map<String, String> got = received();
		// A photo goes out with the body "사진", fileType "image" and a fileId the peer downloads
		// byte for byte.
		assertEquals("사진", got.get("body"));
		assertEquals("image", got.get("fileType"));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), lee.download(got.get("fileId")));
		rows(1);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.message_image).getVisibility());
		// Files of a conversation live in a folder named by its uuid under ex_storage; the sent
		// photo is copied there.
		final String folder = Common.ex_storage + conversation.getUuid() + "/";
		assertTrue(new File(folder + "IMG_0001.png").isFile());

		// lee's photo is fetched into the conversation's folder and shown
		final byte[] bytes = Files.readAllBytes(picture("lee.png", 30, 20).toPath());
		// lee uploads the bytes first, then sends the fileId it got back.
		lee.send("kim", "사진", "fileId", lee.upload("lee.png", "image", bytes), "fileType", "image", "seq", "2");
		rows(2);
		assertArrayEquals(bytes, Files.readAllBytes(new File(folder + "lee.png").toPath()));
		// The received photo is fetched into the conversation folder and the message records that
		// path.
		assertEquals(folder + "lee.png", ((Message) list.getAdapter().getItem(1)).getRelativeFilePath());
		row(1).findViewById(R.id.message_image).performClick();
		final Intent open = shadowOf(chat).getNextStartedActivity();
		assertEquals(conversation.getUuid(), open.getStringExtra("Uuid"));
		// The album is opened with the conversation uuid and the tapped file's name without its
		// extension.
		assertEquals("lee", open.getStringExtra("FileId"));

		// the album opens at lee's photo; info, swipe, save, share
		final AlbumViewPager album = TestHost.open(AlbumViewPager.class, open);
		final ViewPager pager = (ViewPager) album.findViewById(R.id.pager);
		// Two pages: the album lists both files in the conversation folder.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("lee.png", album.getFile().getName());
		album.findViewById(R.id.album_info).performClick();
		final PopupWindow info = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals("PNG", text(info.getContentView(), R.id.album_info_format));
		// Resolution shows width X height, here 30 by 20.
		assertEquals("30 X 20", text(info.getContentView(), R.id.album_info_resolution));
		info.getContentView().findViewById(R.id.album_info_yes).performClick();
		// The info popup's confirm button closes it.
		assertFalse(info.isShowing());
		// Switches to the other page: with current 0 or 1, 1 minus it is the other one.
		pager.setCurrentItem(1 - pager.getCurrentItem());
		assertEquals("IMG_0001.png", album.getFile().getName());
		album.findViewById(R.id.down_btn).performClick();
		assertEquals(album.getString(R.string.file_save), ShadowToast.getTextOfLatestToast());
		// The save lands in Pictures/AM under the same file name.
		assertTrue(new File(saved, "IMG_0001.png").length() > 0);
		album.findViewById(R.id.share_btn).performClick();
		// Sharing starts a chooser; the send intent itself is in its EXTRA_INTENT.
		final Intent share = shadowOf(album).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(new File(folder + "IMG_0001.png")), share.getParcelableExtra(Intent.EXTRA_STREAM));

		// delete (the dialog's "확인"): the file and its message go; the grid lists what remains
		album.findViewById(R.id.del_btn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets the deletion's posted work finish before checking the folder, the pager and the
		// database.
		idle();
		assertFalse(new File(folder + "IMG_0001.png").exists());
		assertEquals(1, pager.getAdapter().getCount());
		// One file message is left in the database, the one from lee.
		assertEquals(1, service.databaseBackend.getFileMessages(conversation).size());
		album.findViewById(R.id.grid_album).performClick();
		final ImageGrid grid = TestHost.open(ImageGrid.class, shadowOf(album).getNextStartedActivity());
		final GridView cells = (GridView) grid.findViewById(R.id.myGrid);
		assertEquals(1, cells.getAdapter().getCount());
		// The grid lists the remaining file by name.
		assertEquals("lee.png", cells.getAdapter().getItem(0));
	}

	@Test
	public void theAlbumKeepsItsPlaceAcrossSwipesAndDeletesAndSaysWhenSavingFails() throws Exception {
		final File folder = new File(Common.ex_storage + conversation.getUuid());
		// The folder gets three 8 by 8 images and no messages, so the album works from the files
		// alone.
		folder.mkdirs();
		for (final String name : new String[] {"a.png", "b.png", "c.png"}) {
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(folder, name));
		}
		final AlbumViewPager album = TestHost.open(AlbumViewPager.class,
				new Intent(chat, AlbumViewPager.class).putExtra("Uuid", conversation.getUuid()));
		final ViewPager pager = (ViewPager) album.findViewById(R.id.pager);
		// a swipe to the second page, drawn frame by frame until it settles
		idle();
		// Moves to page 1 with the pager's scroll animation; the looper idle and the computeScroll
		// calls let it settle there.
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pager.computeScroll();
		pager.computeScroll();
		album.findViewById(R.id.grid_album).performClick();
		// The grid is opened with the page the album is on.
		assertEquals(1, shadowOf(album).getNextStartedActivity().getIntExtra("PagerNum", -1));
		// deleting the last page shows the one before it
		pager.setCurrentItem(2);
		album.findViewById(R.id.del_btn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(2, pager.getAdapter().getCount());
		// With three pages and page 2 deleted, two remain and page 1, the one before it, is shown.
		assertEquals(1, pager.getCurrentItem());
		// a save that cannot be written is not reported as saved
		saved.getParentFile().mkdirs();
		// An empty file where the AM directory should be means the copy cannot be written.
		Files.write(saved.toPath(), new byte[0]);
		album.findViewById(R.id.down_btn).performClick();
		// The failure toast is shown, not the saved one.
		assertEquals(album.getString(R.string.file_save_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cameraPhotoIsSent() throws Exception {
		chat.findViewById(R.id.chat_pad_menu_camera_bottom).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		final Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// the camera app writes the photo where it was asked to
		final Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The photo is written to the path the capture intent asked for, 40 wide and 30 high.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
		// taken with the phone turned a quarter: it is sent upright
		final ExifInterface exif = new ExifInterface(output.getPath());
		// The orientation tag says a quarter turn, so the sent image is expected to be rotated.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		// No result data: the photo is found at the EXTRA_OUTPUT path given earlier.
		shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
		final Map<String, String> got = received();
		assertEquals("image", got.get("fileType"));
		final BufferedImage sent = ImageIO.read(new ByteArrayInputStream(lee.download(got.get("fileId"))));
		assertEquals(30, sent.getWidth());
		// After rotation width and height swap: 40 by 30 becomes 30 by 40.
		assertEquals(40, sent.getHeight());
		rows(1);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.message_image).getVisibility());
	}

	// A documents provider: a document id, and no file path column.
	public static class Documents extends FakeProvider {
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only a document_id column, so the app cannot read a file path from this provider's
			// cursor.
			final MatrixCursor cursor = new MatrixCursor(new String[] {"document_id"});
			cursor.addRow(new Object[] {row.get("document_id")});
			return cursor;
		}
	}

	// A document of the system's media documents provider, with the MediaStore row's path.
	private static Uri document(Activity chat, String id, File file) {
		final String authority = "com.android.providers.media.documents";
		final ComponentName documents = new ComponentName(chat, Documents.class);
		// Registered under the media documents authority with the documents-provider intent
		// filter, so DocumentsContract treats its URIs as document URIs.
		shadowOf(chat.getPackageManager()).addProviderIfNotPresent(documents).authority = authority;
		shadowOf(chat.getPackageManager()).addIntentFilterForProvider(documents, new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
		Robolectric.setupContentProvider(Documents.class, authority);
		FakeProvider.row.put("document_id", id);
		// The static row also carries the file's path for lookups that go through the media
		// authority.
		FakeProvider.row.put(MediaStore.Images.Media.DATA, file.getPath());
		// Built from the authority and the id, for example "image:2", which the picker result
		// hands back.
		return DocumentsContract.buildDocumentUri(authority, id);
	}

	@Test
	public void photoAndVideoPickedThroughTheDocumentsPickerAreSent() throws Exception {
		final File photo = picture("IMG_0002.png", 16, 16);
		// A photo picked through a document URI is uploaded byte for byte.
		attach(R.id.chat_pad_menu_photo_bottom, Intent.ACTION_GET_CONTENT, new Intent().setData(document(chat, "image:2", photo)));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), lee.download(received().get("fileId")));
		final File video = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
		// The video content is a few fixed bytes; it is only compared, never played.
		Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
		// A video picked the same way, under a "video:" id.
		attach(R.id.chat_pad_menu_movie_bottom, Intent.ACTION_GET_CONTENT, new Intent().setData(document(chat, "video:7", video)));
		assertArrayEquals(Files.readAllBytes(video.toPath()), lee.download(received().get("fileId")));
	}

	@Test
	public void videoIsSentReceivedAndPlayedFromTheAlbum() throws Exception {
		final File video = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
		Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
		// The same DATA column serves a video URI, since one row answers every query.
		FakeProvider.row.put(MediaStore.Images.Media.DATA, video.getPath());
		attach(R.id.chat_pad_menu_movie_bottom, Intent.ACTION_GET_CONTENT,
				new Intent().setData(Uri.parse("content://media/external/video/media/7")));
		final Map<String, String> got = received();
		assertEquals("동영상", got.get("body"));
		assertEquals("video", got.get("fileType"));
		assertArrayEquals(Files.readAllBytes(video.toPath()), lee.download(got.get("fileId")));
		// lee sends the same fileId back, so kim downloads it into the conversation folder as
		// clip.mp4.
		lee.send("kim", "동영상", "fileId", got.get("fileId"), "fileType", "video", "seq", "2");
		rows(2);
		assertEquals(Common.ex_storage + conversation.getUuid() + "/clip.mp4", ((Message) list.getAdapter().getItem(1)).getRelativeFilePath());
		// A received video shows "동영상" as its body text.
		assertEquals("동영상", text(row(1), R.id.message_body));
		// Tapping the extra area of a video row opens the album.
		row(1).findViewById(R.id.message_extra).performClick();
		final AlbumViewPager album = TestHost.open(AlbumViewPager.class, shadowOf(chat).getNextStartedActivity());
		final ViewPager pager = (ViewPager) album.findViewById(R.id.pager);
		final View page = pager.getChildAt(0);
		// A video page shows its play button.
		assertEquals(View.VISIBLE, page.findViewById(R.id.btnVideo).getVisibility());
		page.findViewById(R.id.album_pic_zero).performClick();
		final Intent play = shadowOf(album).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		assertEquals(Uri.fromFile(new File(Common.ex_storage + conversation.getUuid() + "/clip.mp4")), play.getData());
		// saved as it is
		album.findViewById(R.id.down_btn).performClick();
		// Saving copies the video unchanged.
		assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(saved, "clip.mp4").toPath()));
	}

	@Test
	public void aFileTheServerDoesNotHaveLeavesTheMessageWithoutIt() throws Exception {
		// The server has no file under this id.
		lee.send("kim", "사진", "fileId", "f999", "fileType", "image", "seq", "1");
		rows(1);
		// The message is kept with an empty path and the extra area says no file exists.
		assertEquals("", ((Message) list.getAdapter().getItem(0)).getRelativeFilePath());
		assertEquals("파일이 없습니다.", text(row(0), R.id.message_extra));
	}

	@Test
	public void placeIsSentFromTheDeviceLocationAndOpensTheMap() throws Exception {
		final LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.LOCATION_SERVICE);
		final Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.5665);
		here.setLongitude(126.978);
		here.setTime(System.currentTimeMillis());
		// Enables the GPS provider and hands it a fixed location before the place button is
		// tapped.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(here);
		// The fine location permission must be granted before the button, or the map screen cannot
		// read the location.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		chat.findViewById(R.id.chat_pad_menu_gps_bottom).performClick();
		final Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		// The place button asks MapActivity for a result; the test opens it with that same intent.
		final MapActivity map = TestHost.open(MapActivity.class, pick);
		TestHost.type(map, R.id.map_place_name, "서울시청");
		map.findViewById(R.id.map_send_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		// The map screen's result is fed back to the chat as the answer to its request.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(map).getResultIntent());
		final Map<String, String> got = received();
		assertEquals("서울시청", got.get("body"));
		// A place goes out with the entered name as body and "latitude,longitude" in the gps
		// field.
		assertEquals("37.5665,126.978", got.get("gps"));
		rows(1);
		assertEquals("서울시청", text(row(0), R.id.message_body));
		// lee's place opens the map app there
		lee.send("kim", "강남역", "gps", "37.498,127.0276", "seq", "2");
		rows(2);
		// Tapping a received place opens a geo URI at its coordinates.
		row(1).findViewById(R.id.message_extra).performClick();
		final Intent view = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("geo", view.getData().getScheme());
		// The query repeats the coordinates with a label in parentheses after them.
		assertTrue(view.getData().toString().startsWith("geo:37.498,127.0276?q=37.498,127.0276("));
	}

	@Test
	public void contactCardSendsNameAndNumber() throws Exception {
		FakeProvider.row.put("display_name", "홍길동");
		// display_name and data1 are the contact row's name and number columns.
		FakeProvider.row.put("data1", "010-1234-5678");
		attach(R.id.chat_pad_menu_contact_bottom, Intent.ACTION_PICK,
				new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/3")));
		// A contact card is sent as the name, a newline and the number.
		assertEquals("홍길동\n010-1234-5678", received().get("body"));
		rows(1);
		assertEquals("홍길동\n010-1234-5678", text(row(0), R.id.message_body));
	}
}
