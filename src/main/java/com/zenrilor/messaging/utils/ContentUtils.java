package com.zenrilor.messaging.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.format.DateFormat;
import android.webkit.MimeTypeMap;

import androidx.exifinterface.media.ExifInterface;

import com.google.crypto.tink.subtle.Random;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.messaging.data.Content;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.ContentListener;
import com.zenrilor.messaging.ui.dialog.CADialog;

import java.util.Objects;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

public class ContentUtils {
	public static final String TAG = ContentUtils.class.getCanonicalName();
	/**
	 * Filled on first use by getResolver from the application; every resolver lookup in this class
	 * goes through it, so a value assigned here from outside replaces the application's resolver.
	 */
	public static ContentResolver _contentResolver;
	
	/**
	 * Exact MIME strings accepted by isCompressible; the test is a case-sensitive list lookup, so
	 * "IMAGE/JPEG" or a type carrying parameters is rejected.
	 */
	private static final ArrayList<String> compressibles = new ArrayList<>();
	
	static {
		compressibles.add("image/gif");
		compressibles.add("image/jpeg");
		compressibles.add("image/jpg");
		compressibles.add("image/png");
		compressibles.add("image/webp");
		
		compressibles.add("video/3gpp2");
		compressibles.add("video/3gpp");
		compressibles.add("video/h263");
		compressibles.add("video/mp4");
	}
	
	/**
	 * Threshold used by getContent and getContentFromBitmap to choose memory or a cache file: free
	 * heap minus 1 MiB, so 5 MiB free gives 4,194,304 bytes. With under 1 MiB free the result is
	 * negative, and every stream then goes to a cache file.
	 */
	public static long getMaxMemorySize() {
		try {
			// keep 1 MiB free
			return Runtime.getRuntime().freeMemory() - 1048576L;
		} catch(Exception e) {
			return 300 * 1024; // 300 KiB
		}
	}
	
	public static Content getContentFromUri(Uri input) {
		if(input == null) return new Content();
		Content content;
		
		if(Objects.equals(input.getScheme(), ContentResolver.SCHEME_CONTENT)) {
			content = getContent(input);
		} else if(Objects.equals(input.getScheme(), ContentResolver.SCHEME_FILE)) {
			content = getContent(input);
		} else {
			content = new Content();
		}
		return content;
	}
	
	public static String getMimeTypeFromUri(Uri uri) {
		ContentResolver cr = getResolver();
		String type;
		if(uri.getScheme() != null && uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
			String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			if(extension == null || extension.equals("")) return null;
			else type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		} else type = cr.getType(uri);
		return type;
	}
	
	/**
	 * Image/video compression specifically for MMS specification. (max 600K)
	 * Data returned will be in the best possible format for that mime type.
	 * Can throw CannotCompressException if no suitable compression algorithm was found
	 * for this media.
	 *
	 * @param content Content to be compressed
	 * @param maxBytesSize The size needed to be compressed
	 * @return The compressed Content, the original Content if no compression was needed,
	 * or null if the result is delivered later through the listener
	 * @throws CannotCompressException Not compressible file
	 */
	public static Content compressContentForMms(final Context context, final Content content, final Uri destination, final ContentListener listener, long maxBytesSize) throws CannotCompressException {
		// Mms size cap is lower than regular capabilities
		if(maxBytesSize > 614400L) maxBytesSize = 614400L;
		
		// The limit is clamped to 614,400 bytes (600 × 1024) first, so a caller's 1 MiB limit
		// becomes 600 KiB while smaller limits pass through unchanged.
		return compressContent(context, content, destination, listener, maxBytesSize);
	}
	
	/**
	 * The size test uses available(), the count the stream reports as readable without blocking;
	 * at or under the limit the same Content comes back untouched. Returning null means the result
	 * arrives later through the listener.
	 */
	public static Content compressContent(final Context context, final Content content, final Uri destination, final ContentListener listener, final long maxByteSize) throws CannotCompressException {
		try(InputStream stream = content.getInputStream()) {
			if(stream.available() <= maxByteSize) return content;
			
			final boolean compressible = isCompressible(content.getType());
			if(!compressible) throw new CannotCompressException("Not a compressible type");
			if(content.getType() == null) throw new CannotCompressException("Not a compressible type");
			final String type = content.getType();
			// GIF is checked before the general image/ branch, which would otherwise take it and
			// re-encode it as a still JPEG.
			if(type.equalsIgnoreCase("image/gif"))
				return compressGif(content, destination, listener);
			else if(type.startsWith("image/")) {
				return compressImage(content, maxByteSize);
			} else if(type.startsWith("video/")) {
				return compressVideo(context, content, destination, listener, maxByteSize);
			} else throw new CannotCompressException("No suitable compression algo found");
		} catch(FileNotFoundException ignored) {
			// A missing backing file makes the method clear the cached file and fall through to
			// return the content uncompressed.
			content.clearCachedFile();
		} catch(IOException | NullPointerException e) {
			// Read failures and nulls met along the way are printed and the original content is
			// returned unchanged.
			e.printStackTrace();
		}
		
		return content;
	}
	
	public static boolean isCompressible(final String contentType) {
		return compressibles.contains(contentType);
	}
	
	/**
	 * Builds a new Content holding the MIME type, the display name and size from an
	 * OpenableColumns query, and the Uri. A missing column gives index -1, whose exception is
	 * caught inside, so name and size stay unset. With grabChildData it also tries the MMS part
	 * table for a name.
	 */
	public static Content getFileDetails(final Uri uri, final boolean grabChildData) {
		final ContentResolver cr = getResolver();
		final Content content = new Content();
		content.setType(getMimeTypeFromUri(uri));
		
		// A SecurityException from a Uri the app cannot read is printed, and the Content still
		// comes back with only its type and Uri.
		try(Cursor cursor = cr.query(uri, null, null, null, null)) {
			if(CursorUtils.isValid(cursor)) {
				try {
					// Only the first row is read.
					cursor.moveToFirst();
					int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
					content.setDisplayName(cursor.getString(nameIndex));
					content.setContentSize(cursor.getLong(sizeIndex));
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		} catch(SecurityException e) {
			e.printStackTrace();
		}
		
		if(grabChildData) {
			if(content.getDisplayName() == null) {
				// maybe this is a part,
				// find the name in the part provider
				if(uri.toString().contains("mms/part")) {
					// The MMS part row is matched by the Uri's last path segment as its _id; the
					// "name" column is preferred and "fn" is used when name is null or empty.
					final String selectionId = "_id" + " = ?";
					final String[] selectionArgs = {String.valueOf(uri.getLastPathSegment())};
					// WARNING: COLUMN NAME 'fn' IS NOT STANDARD AND MIGHT NOT WORK ON DIFFERENT DEVICES
					final String[] projection = {"name", "fn"};
					try(Cursor cursor = cr.query(Uri.parse("content://mms/part"), projection, selectionId, selectionArgs, null, null)) {
						if(cursor != null && cursor.moveToFirst()) {
							if(cursor.getString(0) != null && !cursor.getString(0).isEmpty())
								content.setDisplayName(cursor.getString(0));
							else content.setDisplayName(cursor.getString(1));
						}
					}
				}
			}
		}
		
		// The Uri is set whatever the queries returned.
		content.setContentUri(uri);
		return content;
	}
	
	/**
	 * Reads the whole stream after getFileDetails, storing bytes in memory or in a cache file
	 * depending on available() against getMaxMemorySize. The recorded size is replaced by that
	 * available() value, overriding the provider's SIZE column. An OutOfMemoryError, such as one
	 * rethrown by getBytes, switches to getContentCached; security and I/O errors are sent to
	 * Firebase Crashlytics and the partly filled details are returned.
	 */
	private static Content getContent(Uri uri) {
		final ContentResolver cr = getResolver();
		final Content fileDetails = getFileDetails(uri, false);
		
		try(InputStream inputStream = cr.openInputStream(uri)) {
			if(inputStream != null) {
				final long available = inputStream.available();
				if(available > getMaxMemorySize())
					fileDetails.setCachedFile(createCachedFileFromStream(inputStream, "streamName" + Random.randInt(25565)));
				else
					fileDetails.setData(getBytes(inputStream));
				
				fileDetails.setContentSize(available);
			}
		} catch(OutOfMemoryError error) {
			return getContentCached(uri);
		} catch(SecurityException | IOException e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return fileDetails;
	}
	
	/**
	 * Fallback after running out of memory: it re-opens the Uri and streams it straight to a cache
	 * file named after the display name, or a timestamped stream_ name when that is null or empty.
	 * A null stream throws NullPointerException out of this method, since only
	 * FileNotFoundException is caught.
	 */
	private static Content getContentCached(final Uri uri) {
		final ContentResolver cr = getResolver();
		final Content fileDetails = getFileDetails(uri, true);
		
		try {
			InputStream inputStream = cr.openInputStream(uri);
			fileDetails.setCachedFile(createCachedFileFromStream(Objects.requireNonNull(inputStream), fileDetails.getDisplayName()));
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		}
		
		fileDetails.setContentUri(uri);
		return fileDetails;
	}
	
	/**
	 * Copies the content into the files directory as "<userId>_userdata.<ext>", replacing any
	 * earlier file for the same user. A MIME type MimeTypeMap does not know makes the
	 * concatenation produce the text ".null".
	 */
	public static File createUserFileFromContent(final Content content, final String userId) {
		String extension = "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(content.getType());
		
		File cacheDir = MessagingApp.application.getFilesDir();
		String fileName = userId + "_userdata" + extension;
		File file = new File(cacheDir, fileName);
		
		OutputStream outputStream = null;
		InputStream inputStream;
		try {
			inputStream = content.getInputStream();
		} catch(FileNotFoundException ex) {
			ex.printStackTrace();
			// When no input stream can be opened, the content is closed and null is returned
			// instead of a file.
			content.close();
			return null;
		}
		try {
			try {
				outputStream = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int bytesRead;
				
				while((bytesRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
				outputStream.flush();
			} catch(IOException e) {
				e.printStackTrace();
			}
			finally {
				// outputStream stays null if opening the file failed, so it is closed only when
				// it was opened.
				if(outputStream != null)
					outputStream.close();
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
		// The content is closed after every copy attempt that got a stream, whether or not writing
		// succeeded.
		content.close();
		
		return file;
	}
	
	public static Uri bitmapToUriConverter(Context mContext, Bitmap mBitmap) {
		Uri uri = null;
		try {
			File file = new File(mContext.getFilesDir(), "Image" + (int) (Math.random() * Integer.MAX_VALUE) + ".jpeg");
			FileOutputStream fout = mContext.openFileOutput(file.getName(), Context.MODE_PRIVATE);
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
			fout.flush();
			fout.close();
			String imagePath = file.getAbsolutePath();
			uri = Uri.fromFile(new File(imagePath));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uri;
	}
	
	/**
	 * The name is the given one, else the display name, else "<type prefix>_<millis>.<ext>"; for
	 * example, type "image/png" at millis 12345 gives "image_12345.png".
	 */
	public static File createFileFromContent(final Content content, String fileName) {
		if(fileName == null || fileName.isEmpty()) {
			if(content.getDisplayName() != null && !content.getDisplayName().isEmpty()) {
				fileName = content.getDisplayName();
			} else {
				String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(content.getType());
				fileName = (content.getType() != null ? content.getType().split("/")[0] : "file") +
						"_" + System.currentTimeMillis() + "." + extension;
			}
		}
		
		// childFile keeps the target inside the files directory, using "file_<millis>" when no
		// usable name remains.
		File file = childFile(MessagingApp.application.getFilesDir(), fileName, "file_" + System.currentTimeMillis());
		
		OutputStream outputStream = null;
		InputStream inputStream;
		try {
			inputStream = content.getInputStream();
		} catch(FileNotFoundException ex) {
			ex.printStackTrace();
			content.close();
			// Same handling as createUserFileFromContent: no stream means the content is closed
			// and null returned, and a failed copy still returns the possibly partial file.
			return null;
		}
		try {
			try {
				outputStream = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int bytesRead;
				
				while((bytesRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
				outputStream.flush();
			} catch(IOException e) {
				e.printStackTrace();
			}
			finally {
				if(outputStream != null)
					outputStream.close();
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
		content.close();
		
		return file;
	}
	
	/**
	 * Accepts dir/fileName only when its canonical path begins with the directory's canonical path
	 * plus a separator, so "../x" or "a/../../x" fail. Those fall back to the last path segment,
	 * e.g. "../../etc/hosts" becomes "hosts"; an empty segment, "." or ".." becomes the fallback.
	 * Names with subfolders that stay inside, like "sub/a.txt", are kept as given.
	 */
	private static File childFile(File dir, String fileName, String fallback) {
		File file = new File(dir, fileName);
		try {
			String base = dir.getCanonicalPath() + File.separator;
			if(file.getCanonicalPath().startsWith(base)) return file;
		} catch(IOException e) {
			e.printStackTrace();
		}
		String name = new File(fileName).getName();
		if(name.isEmpty() || name.equals(".") || name.equals("..")) name = fallback;
		return new File(dir, name);
	}
	
	/**
	 * Writes the stream into the cache directory under a childFile-checked name, or
	 * stream_<millis> when none is given. The stream is left open for the caller to close, and the
	 * File is returned even if writing failed.
	 */
	public static File createCachedFileFromStream(InputStream stream, String fileName) {
		if(fileName == null || fileName.isEmpty()) {
			fileName = "stream_" + System.currentTimeMillis();
		}
		
		File file = childFile(MessagingApp.application.getCacheDir(), fileName, "stream_" + System.currentTimeMillis());
		
		OutputStream outputStream = null;
		try {
			try {
				outputStream = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int bytesRead;
				
				while((bytesRead = stream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
				outputStream.flush();
			} catch(IOException e) {
				e.printStackTrace();
			}
			finally {
				if(outputStream != null)
					outputStream.close();
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
		return file;
	}
	
	public static File createCachedFileFromBitmap(Bitmap bitmap, String fileName) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect; the whole encoding is held in
		// memory before being copied to the file.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
		byte[] bytes = outputStream.toByteArray();
		InputStream inputStream = new ByteArrayInputStream(bytes);
		
		File file = new File(MessagingApp.application.getCacheDir(), fileName);
		
		OutputStream outputStream1 = null;
		try {
			try {
				outputStream1 = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int bytesRead;
				
				while((bytesRead = inputStream.read(buffer)) != -1) {
					outputStream1.write(buffer, 0, bytesRead);
				}
				outputStream1.flush();
			} catch(IOException e) {
				e.printStackTrace();
			}
			finally {
				if(outputStream1 != null)
					outputStream1.close();
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
		return file;
	}
	
	/**
	 * The first call stores the application's resolver; later calls reuse it.
	 */
	public static ContentResolver getResolver() {
		if(_contentResolver == null) {
			_contentResolver = MessagingApp.application.getContentResolver();
		}
		return _contentResolver;
	}
	
	
	/**
	 * Reads until end of stream in 1 KiB chunks. An OutOfMemoryError closes the buffer and is
	 * rethrown, which lets getContent switch to getContentCached.
	 */
	public static byte[] getBytes(InputStream inputStream) throws IOException, OutOfMemoryError {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		
		try {
			int len;
			while((len = inputStream.read(buffer)) != -1) {
				byteBuffer.write(buffer, 0, len);
			}
		} catch(OutOfMemoryError e) {
			byteBuffer.close();
			throw e;
		}
		return byteBuffer.toByteArray();
	}
	
	/**
	 * Compresses the image to maxByteSize bytes.
	 *
	 * if image surpasses the limit, it will do its best to scale down
	 * and preserve image-quality to the best of android's capabilities.
	 *
	 * @param content The Contents to compress
	 * @param maxByteSize Max size in bytes of the contents after compression
	 * @return The same Contents, holding the compressed image if compression was needed
	 */
	
	private static Content compressImage(Content content, long maxByteSize) {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		try {
			byte[] srcData = content.getData();
			
			// reduce only if required
			if(srcData.length > maxByteSize) {
				// the orientation may hold an EXIF constant or a value in degrees
				int rotation;
				// The orientation may be an ExifInterface constant or a raw degree count; both map
				// to the same angle, and anything else, including ORIENTATION_NORMAL, means no
				// rotation.
				switch(content.getOrientation()) {
					case ExifInterface.ORIENTATION_ROTATE_90:
					case 90:
						rotation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
					case 180:
						rotation = 180;
						break;
					
					case ExifInterface.ORIENTATION_ROTATE_270:
					case 270:
						rotation = 270;
						break;
					
					case ExifInterface.ORIENTATION_NORMAL:
					default:
						rotation = 0;
						break;
				}
				
				// The byte-array overload bakes the rotation into the pixels.
				final byte[] reduceData = compressImage(srcData, maxByteSize, rotation);
				
				// set parameters back
				content.setOrientation(ExifInterface.ORIENTATION_UNDEFINED);
				content.setType("image/jpeg");
				content.clearCachedFile();
				content.setData(reduceData);
			}
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			try {
				result.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
			// Requests a collection after the large bitmap buffers just used.
			System.gc();
		}
		return content;
	}
	
	/**
	 * context must be a CACompatActivity, otherwise the cast throws ClassCastException. The dialog
	 * asks whether to use hardware encoding: yes runs compressVideoHWE and no runs
	 * compressVideoSWE, both reporting through the listener. null is returned at once, before the
	 * user chooses.
	 */
	private static Content compressVideo(final Context context, final Content content, final Uri destination, final ContentListener listener, final long maxByteSize) {
		// the user picks the encoder, the result is delivered through the listener
		new CADialog()
				.setContext((CACompatActivity) context)
				.setMessage(R.string.hardware_encoding_confirm)
				.setPositiveButton(R.string.yes, v ->
						VideoUtilKt.compressVideoHWE(context, content, destination, listener, maxByteSize))
				.setNegativeButton(R.string.no, v ->
						VideoUtilKt.compressVideoSWE(context, content, destination, listener, maxByteSize))
				.show();
		return null;
	}
	
	/**
	 * No re-encoding happens and the size limit is not applied. On the application executor, the
	 * forced cache file's length becomes the content size, and the same Content goes to
	 * onContentProcessed. Any exception calls onContentFailed instead, and the method returns null
	 * immediately.
	 */
	private static Content compressGif(Content gif, Uri destination, ContentListener listener) {
		MessagingApp.application.mExecutor.execute(() -> {
			
			Content c = gif;
			try {
				c.setContentSize(c.getForcedCachedFile().length());
				listener.onContentProcessed(c, destination);
			} catch(Exception e) {
				listener.onContentFailed();
			}
		});
		
		return null;
	}
	
	/**
	 * Compresses the image to maxSize.
	 *
	 * If the size surpasses maxSize, it will do it's bests to scale down and preserve
	 * image quality to the bests of android's capabilities.
	 *
	 * @param srcData The original image byte data
	 * @param maxImageSize The image size to compress to
	 *
	 * @return the byte array of the compressed image
	 */
	
	private static byte[] compressImage(final byte[] srcData, final long maxImageSize, final int rotation) {
		// Decodes at inSampleSize 2, i.e. half width and height, and rotates via the matrix. After
		// a sampled decode, outWidth and outHeight hold the decoded size, so createBitmap covers
		// the whole bitmap. An OutOfMemoryError in this first decode happens before the try and is
		// not caught here.
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		Matrix mat = new Matrix();
		mat.postRotate(rotation);
		
		Bitmap srcImage = Bitmap.createBitmap(BitmapFactory.decodeByteArray(srcData, 0, srcData.length, options), 0, 0, options.outWidth, options.outHeight, mat, true);
		
		int max = 8;
		byte[] returnValue;
		
		try {
			try {
				for(int quality = 100, tries = 1; ; tries++) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					srcImage.compress(Bitmap.CompressFormat.JPEG, quality, out);
					returnValue = out.toByteArray();
					
					// scale down the image
					if(quality != 45) {
						// The next quality scales by the square root of target over actual size,
						// steps down at least 5 and stops at 45. For a 600,000 byte limit: a
						// 2,400,000 byte encode at 100 gives 100 × 0.5 = 50; then 900,000 bytes at
						// 50 gives floor(40.8) = 40, raised to 45; the pass at 45 returns whatever
						// it produces.
						int calcQuality = (int) Math.floor(quality * Math.sqrt((double) maxImageSize / returnValue.length));
						if(quality - calcQuality < 5) calcQuality = quality - 5;
						
						quality = Math.max(calcQuality, 45);
					} else return returnValue;
					
					// The loop ends once an encoding fits, at the tries limit of 8, or at the
					// quality floor of 45.
					if(returnValue.length <= maxImageSize || tries >= max) return returnValue;
				}
			} finally {
				// Recycles the bitmap on every exit from the loop, including returns and
				// OutOfMemoryError.
				if(srcImage != null) srcImage.recycle();
			}
		} catch(OutOfMemoryError e) {
			// allocate smaller amount of memory
			options.inSampleSize = 4;
			srcImage = Bitmap.createBitmap(BitmapFactory.decodeByteArray(srcData, 0, srcData.length, options), 0, 0, options.outWidth, options.outHeight, mat, true);
		}
		
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			srcImage.compress(Bitmap.CompressFormat.JPEG, 95, out);
			returnValue = out.toByteArray();
			
			// If quality 95 at quarter size is still too large, it decodes again at one sixth of
			// each dimension and encodes at quality 90, returning that without further checks.
			if(returnValue.length > maxImageSize) {
				options.inSampleSize = 6;
				srcImage = Bitmap.createBitmap(BitmapFactory.decodeByteArray(srcData, 0, srcData.length, options), 0, 0, options.outWidth, options.outHeight, mat, true);
				ByteArrayOutputStream reducedOut = new ByteArrayOutputStream();
				srcImage.compress(Bitmap.CompressFormat.JPEG, 90, reducedOut);
				returnValue = reducedOut.toByteArray();
			}
		} catch(OutOfMemoryError e) {
			// If the quarter-size attempt also runs out of memory, the one-sixth decode at quality
			// 90 is returned directly.
			options.inSampleSize = 6;
			srcImage = Bitmap.createBitmap(BitmapFactory.decodeByteArray(srcData, 0, srcData.length, options), 0, 0, options.outWidth, options.outHeight, mat, true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			srcImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return out.toByteArray();
		} finally {
			if(srcImage != null) {
				srcImage.recycle();
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Encodes the bitmap as JPEG at quality 100, then stores the bytes in memory or in a randomly
	 * named cache file using the same getMaxMemorySize test as getContent. The recorded size
	 * becomes the encoded length, replacing the allocation count from getBitmapDetails. An
	 * OutOfMemoryError re-encodes through getContentCached.
	 */
	public static Content getContentFromBitmap(Bitmap source) {
		final Content fileDetails = getBitmapDetails(source);
		
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			source.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			
			byte[] bytes = outputStream.toByteArray();
			final long length = bytes.length;
			
			if(length > getMaxMemorySize())
				fileDetails.setCachedFile(createCachedFileFromStream(new ByteArrayInputStream(bytes), "streamName" + Random.randInt(25565)));
			else
				fileDetails.setData(bytes);
			
			fileDetails.setContentSize(length);
		} catch (OutOfMemoryError e) {
			return getContentCached(source);
		}
		return fileDetails;
	}
	
	/**
	 * Encodes again and writes to a cache file named after the "map_" display name. The size stays
	 * the bitmap's allocation byte count set in getBitmapDetails, not the encoded length.
	 */
	private static Content getContentCached(final Bitmap source) {
		getResolver();
		final Content fileDetails = getBitmapDetails(source);
		
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		source.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		byte[] bytes = outputStream.toByteArray();
		
		fileDetails.setCachedFile(createCachedFileFromStream(new ByteArrayInputStream(bytes), fileDetails.getDisplayName()));
		return fileDetails;
	}
	
	private static Content getBitmapDetails(final Bitmap sourceBitmap) {
		final Content content = new Content();
		content.setType("image/jpg");
		
		final Date date = new Date();
		// "hh" in DateFormat is the 12-hour clock, so 13:05:09 renders as 01:05:09.
		final CharSequence format = DateFormat.format("yyyy-MM-dd_hh:mm:ss", date);
		
		content.setDisplayName("map_" + format + ".jpg");
		content.setContentSize(sourceBitmap.getAllocationByteCount());
		
		return content;
	}
	
	/**
	 * Turns an image Uri into a bitmap ready to send: buffer the bytes, read the bounds, decode
	 * downsampled, then apply the EXIF orientation.
	 */
	public static class ImageScaler {
		public static Bitmap scaleToSend(Context context, Uri image) throws IOException {
			try {
				InputStream stream = context.getContentResolver().openInputStream(image);
				
				/* Begin buffer to byte[] */
				byte[] buffer = new byte[1024];
				// Growable buffer: when a chunk will not fit, capacity becomes twice the needed
				// size. For example, 1024 held plus a 1024-byte chunk in a 1024-byte array gives a
				// new 4096-byte array. allocated counts the valid bytes, so only those are
				// decoded.
				byte[] sendables = new byte[0];
				int len;
				int allocated = 0;
				
				while((len = stream.read(buffer)) > -1) {
					if (len != 0) {
						if(allocated+len > sendables.length) {
							byte[] newbuf = new byte[(allocated + len) * 2];
							System.arraycopy(sendables, 0, newbuf, 0, allocated);
							sendables = newbuf;
						}
						System.arraycopy(buffer, 0, sendables, allocated, len);
						allocated += len;
					}
				}
				try {
					stream.close();
				} catch (Exception e) {}
				/* End buffer to byte[] */
				
				BitmapFactory.Options dimension = new BitmapFactory.Options();
				// Reads only the dimensions; no pixels are allocated.
				dimension.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(sendables, 0, allocated, dimension);
				
				//===========================
				//here, generate a bitmap at a
				//decent size for sending...
				Bitmap mBitmap = generateBitmap(sendables, allocated, dimension.outWidth, dimension.outHeight);
				
				//inspect the image for rotation
				return rotateBasedOnExifData(context, image, mBitmap);
				
			} catch (Exception e) {
				e.printStackTrace();
				
				return null;
			}
		}
		
		/**
		 * The suppression covers the deprecated inDither option.
		 */
		@SuppressWarnings({"deprecation"})
		private static Bitmap generateBitmap(byte[] array, int length, int actualWidth, int actualHeight) {
			
			// Half width and height at 2 bytes per pixel with no alpha; inDensity is set to the
			// longer side.
			BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
			scaledOptions.inSampleSize = 2;
			scaledOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			scaledOptions.inDither = true;
			scaledOptions.inDensity = (actualHeight > actualWidth ? actualHeight : actualWidth);
			scaledOptions.inTargetDensity = (int) (scaledOptions.inDensity * (1/scaledOptions.inSampleSize));
			
			Bitmap image = BitmapFactory.decodeByteArray(array, 0, length, scaledOptions);
			
			return image;
		}
		
		/**
		 * Missing or unrecognised orientation tags return the same bitmap. Otherwise the method
		 * builds a matrix, creates a transformed copy and recycles the input, so callers must use
		 * only the returned bitmap. Any failure opening or parsing the stream returns the input
		 * unchanged.
		 */
		public static Bitmap rotateBasedOnExifData(Context context, Uri uri, Bitmap image) {
			try {
				InputStream inputStream = context.getContentResolver().openInputStream(uri);
				ExifInterface exif = new ExifInterface(inputStream);
				final int attribute = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				
				Matrix bitmapMatrix = new Matrix();
				
				switch (attribute) {
					case ExifInterface.ORIENTATION_NORMAL:
						return image;
					case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
						bitmapMatrix.setScale(-1, 1);
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						bitmapMatrix.setRotate(180);
						break;
					case ExifInterface.ORIENTATION_FLIP_VERTICAL:
						// Flip cases combine a rotation with a horizontal mirror; rotating 180
						// then mirroring gives a vertical flip, and 90 or 270 with a mirror gives
						// transpose or transverse.
						bitmapMatrix.setRotate(180);
						bitmapMatrix.postScale(-1, 1);
						break;
					case ExifInterface.ORIENTATION_TRANSPOSE:
						bitmapMatrix.setRotate(90);
						bitmapMatrix.postScale(-1, 1);
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						bitmapMatrix.setRotate(90);
						break;
					case ExifInterface.ORIENTATION_TRANSVERSE:
						bitmapMatrix.setRotate(270);
						bitmapMatrix.postScale(-1, 1);
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						bitmapMatrix.setRotate(270);
						break;
					default:
						return image;
				}
				
				// createBitmap fits the transformed bounds itself, so the negative scale needs no
				// translation.
				final Bitmap rotatedBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), bitmapMatrix, true);
				image.recycle();
				return rotatedBitmap;
			} catch(Exception e) {
				e.printStackTrace();
				return image;
			}
		}
	}
	
	/**
	 * Images other than GIF are decoded and re-encoded: compress picks the downsampled, rotated
	 * scaleToSend bitmap, otherwise a full-size MediaStore bitmap. PNG stays PNG and everything
	 * else becomes JPEG at quality 60, which PNG ignores. Other types are copied byte for byte.
	 * mime is dereferenced before any try, so it must not be null.
	 */
	public static byte[] getMediaBytes(Context context, String image, String mime, boolean compress) {
		if (mime.startsWith("image/") && !mime.equals("image/gif")) {
			try {
				Bitmap source;
				if (compress) {
					source = ContentUtils.ImageScaler.scaleToSend(context, Uri.parse(image));
				} else {
					source = MediaStore.Images.Media.getBitmap(
							context.getContentResolver(),
							Uri.parse(image));
				}
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				
				source.compress(mime.equals("image/png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 60, outputStream);
				
				byte[] byteArray = outputStream.toByteArray();
				
				source.recycle();
				
				return byteArray;
			} catch (Exception|OutOfMemoryError e) {
				e.printStackTrace();
				
				// Any failure returns an empty array, including a null bitmap from scaleToSend,
				// whose use throws NullPointerException here.
				return new byte[0];
			}
		} else {
			try {
				InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(image));
				// A null stream from the resolver makes readBytes throw, which is caught and
				// returns an empty array.
				byte[] data = readBytes(inputStream);
				
				inputStream.close();
				
				return data;
			} catch (Exception|OutOfMemoryError e) {
				e.printStackTrace();
				
				return new byte[0];
			}
		}
	}
	
	/**
	 * Unlike getBytes, nothing is caught here; an OutOfMemoryError goes straight to getMediaBytes,
	 * which catches it.
	 */
	private static byte[] readBytes(InputStream inputStream) throws IOException {
		// this dynamically extends to take the bytes you read
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		
		// this is storage overwritten on each iteration with bytes
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		
		// we need to know how may bytes were read to write them to the byteBuffer
		int len;
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		
		// and then we can return your byte array.
		return byteBuffer.toByteArray();
	}
}
