/*
 * Keeps on-device user photo data in step with a remote server, one pass per intent.
 * onHandleIntent runs fixed steps in order: queued uploads, likes, deletions, then an incremental
 * download of categories and photos, then reports. Each step reads its pending items from the
 * PhotoDatabaseHelper returned by getStore() and marks an item done only when the server answers
 * "ok". All requests are GETs to base/action URLs built by string formatting, except uploads,
 * which POST JPEG bytes. Every request carries an h parameter computed by computeHash from its key
 * arguments. The public static helpers build URLs or fetch author data for callers outside the
 * service.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersContentDownloadingService extends ContentDownloadingService {

	private static final String TAG = "UsersContentDownloadingService";

	/**
	 * Script names appended to getBaseUrl() as base/action to form each request URL.
	 */
	private static final String GET_PHOTOS_ACTION = "getPhotos.py";

	private static final String ADD_PHOTO_ACTION = "addPhoto.py";

	private static final String GET_CATEGORIES_ACTION = "getCategories.py";

	private static final String GET_AUTHOR_RANKS_ACTION = "getAuthorRanks.py";

	private static final String GET_AUTHOR_ACTION = "getAuthor.py";

	private static final String LIKE_ACTION = "like.py";

	private static final String REPORT_ACTION = "report.py";

	private static final String DELETE_ACTION = "delete.py";

	private static final String PHOTO_ACTION = "photo.py";

	private static final String THUMBNAIL_ACTION = "thumb.py";

	private static final String CATEGORY_ICON_ACTION = "categoryIcon.py";

	private static final String CURRENT_DATETIME_ACTION = "currentDatetime.py";

	/**
	 * Each stage has its own try/catch, so a failure in one stage is logged and the later stages
	 * still run.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Get ContentHelper from extras
		final ContentHelper contentHelper = getContentHelperFromExtras(intent);
		// Without a ContentHelper there is no config manager or download schedule, so the whole
		// pass, uploads included, is skipped.
		if (contentHelper == null) {
			Log.e(TAG, "No ContentHelper in intent's extras, aborting");
			return;
		}
		final ConfigDataManager configManager = contentHelper.getConfigDataManager(this.getApplication());

		// A failed upload pass counts as zero uploads, so it cannot on its own force the refresh
		// below.
		int uploadedCount;
		try {
			uploadedCount = uploadPhotos();
		} catch (Throwable e) {
			Log.e(TAG, "Error while uploading photos", e);
			uploadedCount = 0;
		}

		// The outer catch handles only the store lookup failing; the inner catch keeps one failed
		// like from stopping the rest of the loop.
		try {
			List<UsersContentPhoto> likedPhotos;
			try {
				likedPhotos = getStore().getLikedPhotos();
			} catch (Throwable e) {
				throw new RuntimeException("Error while obtaining photos to like", e);
			}

			for (UsersContentPhoto photo : likedPhotos) {
				final int photoId = photo.getId();
				try {
					// The hash covers only the decimal id string, so id 42 hashes "42" with the
					// salt.
					final String hash = computeHash(String.valueOf(photoId));
					final String url = String.format(Locale.US, "%s/%s?id=%s&h=%s", getBaseUrl(), LIKE_ACTION, String.valueOf(photoId), hash);

					final String response = downloadString(url);

					// Mark as liked
					if ("ok".equalsIgnoreCase(response)) {
						// Only an exact "ok" (any case) marks the like as sent; any other answer
						// leaves it unmarked and lands in the catch below.
						getStore().setLikeSent(photoId, true);
					} else {
						throw new RuntimeException("Error while liking photos, server returned: " + response);
					}
				} catch (Throwable e) {
					Log.e(TAG, "Error while liking photo", e);
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "Error while liking photos", e);
		}

		try {
			deletePhotos();
		} catch (Throwable e) {
			Log.e(TAG, "Error while deleting photos", e);
		}

		// Check if we need to fetch updated content
		if (uploadedCount > 0 || contentHelper.isDownloadDue(this)) {
			// The shared in-progress flag stops a second refresh from overlapping this one; the
			// finally block below always clears it, even after a failure.
			if (!configManager.isDownloadInProgress()) {
				// Mark the download in progress
				configManager.setDownloadInProgress(true);

				try {
					// The server time is read before fetching. Saving it as the next lastUpdate
					// means changes made during this fetch fall inside the next window rather than
					// being skipped.
					String jsonStr = fetchCurrentDatetime();

					// Both fetches use the same lastUpdate, so categories and photos cover the
					// same change window.
					String lastUpdate = getStore().getLastUpdate();

					List<UsersContentCategory> categories = fetchCategories(lastUpdate);
					getStore().saveCategories(categories);

					List<UsersContentPhoto> photos = fetchPhotos(lastUpdate);
					getStore().savePhotos(photos);

					// This runs only after both saves succeed. Any earlier exception leaves
					// lastUpdate unchanged, so the next run asks for the same window again.
					getStore().setLastUpdate(jsonStr);

					// Mark successful download and plan next one
					contentHelper.scheduleNextDownload(getApplicationContext(), true);

					Log.i(TAG, "Updated photos count: " + photos.size() + ", updated categories count: " + categories.size());
				} catch (Throwable e) {
					// Passing false reports the failed attempt so ContentHelper can plan the next
					// run.
					contentHelper.scheduleNextDownload(getApplicationContext(), false);

					Log.e(TAG, "Error while updating photos/categories", e);
				} finally {
					// Download has finished
					configManager.setDownloadInProgress(false);
				}
			}
		}

		// Reports are sent last and outside the refresh condition, so they go out on every pass.
		try {
			reportPhotos();
		} catch (Throwable e) {
			Log.e(TAG, "Error while reporting photos", e);
		}
	}

	/**
	 * Every request URL starts from the app's getAdditionalData() value.
	 */
	private String getBaseUrl() {
		return ((TattooLibraryApp) getApplication()).getAdditionalData();
	}

	/**
	 * All pending work and all downloaded results go through this app-wide store.
	 */
	private PhotoDatabaseHelper getStore() {
		return ((TattooLibraryApp) getApplication()).getUsersContentDb();
	}

	/**
	 * Returns only the photos changed since lastUpdate. Network and JSON errors are rethrown as
	 * RuntimeException, and onHandleIntent catches them.
	 */
	private List<UsersContentPhoto> fetchPhotos(String lastUpdate) {
		String jsonStr;
		try {
			String modifyDt = URLEncoder.encode(lastUpdate, "UTF-8");
			// The hash is taken over the raw lastUpdate, while the URL carries its UTF-8
			// URL-encoded form.
			final String hash = computeHash(lastUpdate);
			final String url = String.format(Locale.US, "%s/%s?modifyDatetime=%s&h=%s", getBaseUrl(), GET_PHOTOS_ACTION, modifyDt, hash);
			Log.i(TAG, "url=" + url);
			jsonStr = downloadString(url);
		} catch (IOException e) {
			throw new RuntimeException("Error while obtaining photos info from server", e);
		}
		Log.i(TAG, "jsonStr=" + jsonStr);

		try {
			final JSONArray jsonPhotos = new JSONArray(jsonStr);

			List<UsersContentPhoto> photos = new ArrayList<UsersContentPhoto>(jsonPhotos.length());
			for (int i = 0; i < jsonPhotos.length(); i++) {
				final JSONObject jsonPhoto = jsonPhotos.getJSONObject(i);

				final int id = jsonPhoto.getInt("id");
				final String authorHash = jsonPhoto.getString("authorHash");
				final String authorName = jsonPhoto.getString("name");
				final int categoryId = jsonPhoto.getInt("categoryId");
				final int likes = jsonPhoto.getInt("likesCount");
				// important and blocked are required ints, and any value above 0 means true. A
				// missing key throws JSONException and fails the whole list.
				final boolean important = jsonPhoto.getInt("important") > 0;
				final String datetime = jsonPhoto.getString("publishDatetime");
				final boolean blocked = jsonPhoto.getInt("blocked") > 0;
				// deleted is optional and defaults to 0, so older responses without the key still
				// parse as not deleted.
				final boolean deleted = jsonPhoto.optInt("deleted", 0) > 0;

				photos.add(new UsersContentPhoto(id, authorHash, authorName, categoryId, likes, important, datetime, blocked, deleted));
			}

			return photos;
		} catch (JSONException e) {
			throw new RuntimeException("Error while parsing photos info", e);
		}
	}

	/**
	 * Same request and error pattern as fetchPhotos; each array element needs an int id and a
	 * string name.
	 */
	private List<UsersContentCategory> fetchCategories(String lastUpdate) {
		String jsonStr;
		try {
			String modifyDt = URLEncoder.encode(lastUpdate, "UTF-8");
			final String hash = computeHash(lastUpdate);
			final String url = String.format(Locale.US, "%s/%s?modifyDatetime=%s&h=%s", getBaseUrl(), GET_CATEGORIES_ACTION, modifyDt, hash);
			Log.i(TAG, "url=" + url);
			jsonStr = downloadString(url);
		} catch (IOException e) {
			throw new RuntimeException("Error while obtaining categories info from server", e);
		}
		Log.i(TAG, "jsonStr=" + jsonStr);

		try {
			final JSONArray jsonCategories = new JSONArray(jsonStr);

			List<UsersContentCategory> categories = new ArrayList<UsersContentCategory>(jsonCategories.length());
			for (int i = 0; i < jsonCategories.length(); i++) {
				final JSONObject jsonCategory = jsonCategories.getJSONObject(i);

				final int id = jsonCategory.getInt("id");
				final String name = jsonCategory.getString("name");

				categories.add(new UsersContentCategory(id, name));
			}

			return categories;
		} catch (JSONException e) {
			throw new RuntimeException("Error while parsing categories info", e);
		}
	}

	/**
	 * The body is returned as-is, joined by downloadString, and later stored as the next
	 * lastUpdate.
	 */
	private String fetchCurrentDatetime() {
		// Get current server datetime for next updates
		try {
			String url = String.format(Locale.US, "%s/%s", getBaseUrl(), CURRENT_DATETIME_ACTION);
			return downloadString(url);
		} catch (IOException e) {
			throw new RuntimeException("Error while getting current datetime from server", e);
		}
	}

	/**
	 * Store errors are rethrown to onHandleIntent. Per-photo failures are only logged, so the
	 * other reports are still sent.
	 */
	private void reportPhotos() {
		List<UsersContentPhoto> reportedPhotos;
		try {
			reportedPhotos = getStore().getReportedPhotos();
		} catch (Throwable e) {
			throw new RuntimeException("Error while obtaining photos to report", e);
		}

		for (UsersContentPhoto photo : reportedPhotos) {
			final int photoId = photo.getId();
			try {
				final String hash = computeHash(String.valueOf(photoId));
				// The issue parameter is filled from photo.getLikes() through %d.
				final String url = String.format(Locale.US, "%s/%s?id=%s&issue=%d&h=%s", getBaseUrl(), REPORT_ACTION, String.valueOf(photoId), Integer.valueOf(photo
						.getLikes()), hash);

				final String response = downloadString(url);

				// Mark as reported
				if ("ok".equalsIgnoreCase(response)) {
					getStore().setReportSent(photoId, true);
				} else {
					throw new RuntimeException("Error while reporting photo, server returned: " + response);
				}
			} catch (Throwable e) {
				Log.e(TAG, "Error while reporting photo", e);
			}
		}
	}

	/**
	 * Follows the same per-item pattern as reporting. A removal is marked deleted only after an
	 * "ok" answer, so failed ones stay pending.
	 */
	private void deletePhotos() {
		List<RemovedPhoto> toDelete;
		try {
			toDelete = getStore().getRemovals();
		} catch (Throwable e) {
			throw new RuntimeException("Error while obtaining photos to delete", e);
		}

		for (RemovedPhoto photo : toDelete) {
			final int photoId = photo.getId();
			try {
				final String hash = computeHash(String.valueOf(photoId));
				// The hash covers only the id; author is inserted into the URL without encoding.
				final String url = String.format(Locale.US, "%s/%s?id=%s&author=%s&h=%s", getBaseUrl(), DELETE_ACTION, String.valueOf(photoId), photo.getAuthor(),
						hash);

				final String response = downloadString(url);

				// Mark as deleted
				if ("ok".equalsIgnoreCase(response)) {
					getStore().markRemovalDeleted(photoId, true);
				} else {
					throw new RuntimeException("Error while deleting photos, server returned: " + response);
				}
			} catch (Throwable e) {
				Log.e(TAG, "Error while deleting photo", e);
			}
		}
	}

	/**
	 * Returns the number of photos the server accepted with "ok". onHandleIntent uses a non-zero
	 * count to force a content refresh.
	 */
	private int uploadPhotos() {
		List<PendingUpload> toUpload;
		try {
			toUpload = getStore().getPendingUploads();
		} catch (Throwable e) {
			throw new RuntimeException("Error while obtaining photos to upload", e);
		}

		int uploadCount = 0;
		for (PendingUpload photo : toUpload) {
			HttpURLConnection conn = null;
			try {
				// The image is downscaled and re-encoded before sending, so the POST body is JPEG
				// bytes whatever the source format.
				byte[] photoData = loadScaledJpeg(Uri.parse(photo.getPhotoUri()));

				String authorHash = photo.getAuthorHash();
				String fileName = photo.getName();

				// The hash covers the unencoded authorHash followed by the raw file name. For
				// example, author "a1" and name "x.jpg" hash "a1x.jpg".
				final String hash = computeHash(authorHash + fileName);
				String encodedFileName = URLEncoder.encode(fileName, "UTF-8");
				// accepted is sent as 1 or 0; the file name is URL-encoded but authorHash is not.
				final String url = String.format(Locale.US, "%s/%s?author=%s&name=%s&categoryId=%d&accepted=%d&h=%s", getBaseUrl(), ADD_PHOTO_ACTION, authorHash, encodedFileName,
						Integer.valueOf(photo.getCategoryId()), Integer.valueOf(photo.isAccepted() ? 1 : 0), hash);

				// Unlike downloadString, no timeouts are set on this connection.
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setUseCaches(false);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");

				// Send the JPEG data
				DataOutputStream out = null;
				try {
					out = new DataOutputStream(conn.getOutputStream());
					out.write(photoData);
					out.flush();
				} finally {
					try {
						out.close();
					} catch (Exception e) {
					}
				}

				BufferedReader rd = null;
				String response = null;
				try {
					final StringBuilder responseBuilder = new StringBuilder();
					// Despite its name, firstLine becomes true after the first line; later lines
					// are then joined with "\n" and no newline trails the result.
					boolean firstLine = false;
					rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line;
					while ((line = rd.readLine()) != null) {
						if (firstLine) {
							responseBuilder.append("\n");
						} else {
							firstLine = true;
						}
						responseBuilder.append(line);
					}

					response = responseBuilder.toString();
				} finally {
					try {
						rd.close();
					} catch (Exception e) {
					}
				}

				Log.i("test", "response=" + response);

				// Mark as uploaded
				if ("ok".equalsIgnoreCase(response)) {
					// The upload is marked done by file name, and only successes are counted.
					getStore().markUploaded(fileName, true);
					uploadCount++;
				} else {
					throw new RuntimeException("Error while uploading photo, server returned: " + response);
				}
			} catch (Throwable e) {
				Log.e(TAG, "Error while uploading photo", e);
			} finally {
				// Disconnect runs in finally so the connection is released after a success or a
				// failure.
				try {
					conn.disconnect();
				} catch (Exception e) {
				}
			}
		}

		return uploadCount;
	}

	/**
	 * Makes two passes over the same Uri: the first reads only the size, the second decodes at a
	 * reduced power-of-two sample size. The result is JPEG at quality 80.
	 */
	private byte[] loadScaledJpeg(Uri imageUri) throws IOException {
		InputStream is = null;
		Bitmap bitmap = null;
		ByteArrayOutputStream baos = null;
		try {
			BitmapFactory.Options options;

			// Decode the image size without loading its pixels
			options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeStream fills outWidth and outHeight without
			// allocating pixels.
			options.inJustDecodeBounds = true;
			is = getContentResolver().openInputStream(imageUri);
			BitmapFactory.decodeStream(is, null, options);
			try {
				is.close();
			} catch (Throwable e) {
			}

			// A non-positive size means the first pass could not read the image, so the method
			// stops before the full decode.
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				throw new RuntimeException("Bitmap decoding has failed");
			}

			// Power-of-two sample size that brings the image near 921600 pixels
			int inSampleSize = (int) Math.max(1.0, Math.pow(2.0, Math.floor(Util.log2(Math.sqrt((long) (options.outWidth * options.outHeight) / 921600.0)))));

			// Decode the image
			options.inJustDecodeBounds = false;
			// Worked example, taking Util.log2 as a base-2 log: a 4000x3000 image gives
			// 12,000,000/921600 ≈ 13.02. Its square root is ≈ 3.61, log2 is ≈ 1.85, floor is 1,
			// and 2^1 = 2, which decodes 2000x1500. Images at or below 921600 pixels get 1.
			options.inSampleSize = inSampleSize;
			is = getContentResolver().openInputStream(imageUri);
			bitmap = BitmapFactory.decodeStream(is, null, options);

			if (bitmap == null) {
				throw new RuntimeException("Bitmap decoding has failed");
			}

			// Convert it to jpeg data
			baos = new ByteArrayOutputStream();
			// bitmap.compress writes the encoded JPEG into baos, and toByteArray returns it before
			// the finally block recycles the bitmap.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
			return baos.toByteArray();
		} finally {
			try {
				baos.close();
			} catch (Exception e) {
			}
			try {
				bitmap.recycle();
			} catch (Exception e) {
			}
			try {
				is.close();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Returns the ranking list from the server; each entry needs rank, name, photoUri,
	 * allLikesCount and authorHash. Errors are rethrown as RuntimeException to the caller.
	 */
	public static ArrayList<UsersContentAuthor> fetchAuthorRanks(TattooLibraryApp app, String author, String authorName, String authorPhotoUri) {
		String jsonStr;
		try {
			// The hash covers the three raw values joined without separators, while the URL
			// carries their UTF-8 URL-encoded forms.
			final String hash = computeHash(author + authorName + authorPhotoUri);
			String encodedAuthor = URLEncoder.encode(author, "UTF-8");
			String name = URLEncoder.encode(authorName, "UTF-8");
			String photo = URLEncoder.encode(authorPhotoUri, "UTF-8");
			final String url = String.format(Locale.US, "%s/%s?author=%s&name=%s&photoUri=%s&h=%s", app.getAdditionalData(), GET_AUTHOR_RANKS_ACTION, encodedAuthor, name, photo,
					hash);
			Log.i(TAG, "url=" + url);

			jsonStr = downloadString(url);
		} catch (IOException e) {
			throw new RuntimeException("Error while obtaining ranking from server", e);
		}
		Log.i(TAG, "jsonStr=" + jsonStr);

		try {
			final JSONArray jsonRanks = new JSONArray(jsonStr);

			ArrayList<UsersContentAuthor> ranks = new ArrayList<UsersContentAuthor>(jsonRanks.length());
			for (int i = 0; i < jsonRanks.length(); i++) {
				final JSONObject jsonRank = jsonRanks.getJSONObject(i);

				final int rank = jsonRank.getInt("rank");
				final String name = jsonRank.getString("name");
				final String photoUri = jsonRank.getString("photoUri");
				final int allLikesCount = jsonRank.getInt("allLikesCount");
				final String authorTag = jsonRank.getString("authorHash");
				// me is optional; a missing or zero value gives false.
				final boolean isMe = jsonRank.optInt("me", 0) > 0;

				ranks.add(new UsersContentAuthor(rank, name, photoUri, allLikesCount, authorTag, isMe));
			}

			return ranks;
		} catch (JSONException e) {
			throw new RuntimeException("Error while parsing ranking info", e);
		}
	}

	/**
	 * Returns null when the server answers with an empty array. Otherwise only the first element
	 * is used.
	 */
	public static UsersContentAuthor fetchAuthor(TattooLibraryApp app, String authorTag) {
		String jsonStr;
		try {
			final String url = String.format(Locale.US, "%s/%s?authorHash=%s&h=%s", app.getAdditionalData(), GET_AUTHOR_ACTION, authorTag, computeHash(authorTag));
			Log.i(TAG, "url=" + url);

			jsonStr = downloadString(url);
		} catch (IOException e) {
			throw new RuntimeException("Error while obtaining author from server", e);
		}
		Log.i(TAG, "jsonStr=" + jsonStr);

		try {
			final JSONArray jsonAuthors = new JSONArray(jsonStr);

			UsersContentAuthor author = null;
			if (jsonAuthors.length() > 0) {
				final JSONObject jsonAuthor = jsonAuthors.getJSONObject(0);

				final String name = jsonAuthor.getString("name");
				final String photoUri = jsonAuthor.getString("photoUri");
				final int allLikesCount = jsonAuthor.getInt("allLikesCount");
				final String author_tag = jsonAuthor.getString("authorHash");

				// A single-author lookup has no ranking, so rank is -1 and the isMe flag is false.
				author = new UsersContentAuthor(-1, name, photoUri, allLikesCount, author_tag, false);
			}

			return author;
		} catch (JSONException e) {
			throw new RuntimeException("Error while parsing author info", e);
		}
	}

	/**
	 * Static so the public helpers can use it without a service instance. Any IOException reaches
	 * the caller.
	 */
	private static String downloadString(String url) throws IOException {
		BufferedReader rd = null;
		try {
			StringBuffer sb = new StringBuffer();

			URL uploadUrl = new URL(url);

			URLConnection conn = uploadUrl.openConnection();
			// Connect and read each time out after 5000 ms, so a stalled server cannot hold the
			// pass indefinitely.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.connect();

			rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			boolean firstLine = false;
			// Lines are joined with "\n" and the final newline is dropped, so a body of "ok\n"
			// returns "ok" and matches the equalsIgnoreCase checks.
			while ((line = rd.readLine()) != null) {
				if (firstLine) {
					sb.append("\n");
				} else {
					firstLine = true;
				}
				sb.append(line);
			}

			return sb.toString();
		} finally {
			try {
				rd.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only builds the URL; nothing is fetched here.
	 */
	public static String getPhotoUrl(TattooLibraryApp app, int photoId) {
		final String h = computeHash(String.valueOf(photoId));
		return String.format(Locale.US, "%s/%s?id=%s&h=%s", app.getAdditionalData(), PHOTO_ACTION, String.valueOf(photoId), h);
	}

	public static String getThumbUrl(TattooLibraryApp app, int photoId) {
		final String h = computeHash(String.valueOf(photoId));
		return String.format(Locale.US, "%s/%s?id=%s&h=%s", app.getAdditionalData(), THUMBNAIL_ACTION, String.valueOf(photoId), h);
	}

	public static String getCategoryIconUrl(TattooLibraryApp app, int categoryId) {
		final String h = computeHash(String.valueOf(categoryId));
		return String.format(Locale.US, "%s/%s?id=%s&h=%s", app.getAdditionalData(), CATEGORY_ICON_ACTION, String.valueOf(categoryId), h);
	}

	/**
	 * Wraps arg with fixed prefix and suffix strings and hashes the result with
	 * HashHelper.calculateMD5. Callers pass the exact values the server is expected to check.
	 */
	private static String computeHash(String arg) {
		return HashHelper.calculateMD5("SALT_PREFIX_PLACEHOLDER" + arg + "SALT_SUFFIX_PLACEHOLDER");
	}
}
