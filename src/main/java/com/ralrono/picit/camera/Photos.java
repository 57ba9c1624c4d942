package com.ralrono.picit.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.ExifInterface;

import com.ralrono.picit.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * Static singleton class that is used to save and read captured frames
 * it saves every frame in a separate thread, and it discards all frames with capture time
 * that is older than a RECORD_DURATION from the current time. (or from the last capture time)
 * 
 * the guts of it is inside SaveImageTask, it gets the buffers,
 * compresses them to a temporary JPEG stream and sends them to be saved to the disk...
 * 
 * */

public class Photos{
	
	/**
	 * Created lazily by getInstance(). Holds the capture times and thumbnails of the current
	 * recording window.
	 */
	private static Photos mInstance;
	//the captured times, 0=first frame
	private ArrayList<Long> mTimes;
	//the thumbnails
	private List<Bitmap> mThumbs;
	//a executor that give high priority to the transcoding task
	private Executor mYuvExecutor;
	//temporary byte arrays, (one for each thread that the mYuvExecutor uses)
	private ConcurrentHashMap<Thread, byte[]> mYuvData;
	//a executor that give low priority to the I/O disk task
	private Executor mIOExecutor;
	//the cache folder of the app
	private File mFolder;
	//the size of a thumb in the video timeline
	public static int THUMBNAIL_SIZE = 0;
	
	//the captured images that are older than RECORD_DURATION will be removed
	public static final long RECORD_DURATION = 60000;
	//the number of pending frames
	private final AtomicInteger mPending = new AtomicInteger();
	//stop the timelapse, disreguard any new frames
	private boolean mFinish;
	
	/**
	 * single thread: getInstance
	 * */
	public static Photos getInstance(){
		if(mInstance == null){
			mInstance = new Photos();
		}
		return mInstance;
	}
	
	private Photos(){
		mPending.set(0);
		mFinish = false;
		
		mTimes = new ArrayList<Long>();
		mThumbs = new ArrayList<Bitmap>();
		mYuvExecutor=Executors.newFixedThreadPool(2); 
		mYuvData=new ConcurrentHashMap<Thread, byte[]>();
		mIOExecutor=Executors.newSingleThreadExecutor();
		
		mFolder = new File(App.getApp().getExternalCacheDir(), "pics");
		if(!mFolder.exists())
			mFolder.mkdirs();
		
		// The pool starts a thread for each of its first two tasks, so both get the priority.
		for(int i = 0; i < 2; i++)
			mYuvExecutor.execute(new Runnable(){
				public void run() {
					Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				}
			});
		
		mIOExecutor.execute(new Runnable(){
			public void run() {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			}
		});
	}
	
	/**
	 * multi-thread: add the frame to the queue of the executor
	 * 
	 * @param data An NV21 image buffer
	 * @param time The time of the capture
	 * @param isFront The camera is front?
	 * @param w image width
	 * @param h image height
	 * @param rotation the rotation of the image in degrees
	 * */
	public synchronized void add(byte[] data, long time, boolean isFront, int w, int h, int rotation){
		if(!mFinish)
			mYuvExecutor.execute(new SaveImageTask(data, time, w, h, isFront, rotation));
	}
	
	/**
	 * multi-thread: add the frame to the queue of the executor
	 * 
	 * @param buffer An NV21 image buffer
	 * @param time The time of the capture
	 * @param isFront The camera is front?
	 * @param w image width
	 * @param h image height
	 * @param rotation the rotation of the image in degrees
	 * */
	public synchronized void add(ByteBuffer buffer, long time, boolean isFront, int w, int h, int rotation){
		if(!mFinish)
			mYuvExecutor.execute(new SaveImageTask(buffer, time, w, h, isFront, rotation));
	}
	
	/**
	 *  single thread: calculate the current average fps on the frame set
	 * */
	public synchronized int getFPS(){
		// Needs at least 15 frames. The span of the last 10 intervals gives frames per second as
		// 10 * 1000 / span, so 10 frames over 500 ms gives 20.
		if(!mTimes.isEmpty()){
			int c = mTimes.size();
			return c < 15 ? 0 : 10000 / (int)(mTimes.get(c - 1) - mTimes.get(c - 11));
		}
		return 0;
	}
	
	/**
	 * single thread: calculate the video duration of the video files
	 * */
	public synchronized long getDuration(){
		if(!mTimes.isEmpty()){
			long ms = 0;
			long last = 0;
			ArrayList<Long> local = new ArrayList<Long>(mTimes);
			// Nulls are dropped so that unboxing in the loop below cannot throw.
			while(local.contains(null))
				local.remove(null);
			for (Long l : local) {
				long dt = l - last;
				// Gaps of 2000 ms or more are left out, so pauses add nothing. Gaps of 100, 3900
				// and 100 ms give 200. The first frame is measured from 0, so it only counts when
				// its time is under 2000.
				if(dt < 2000)
					ms+=dt;
				last = l;
			}
			return ms;
		}
		return 0;
	}
	
	/**
	 * singlet thread: get the duration of timeOf frame
	 * */
	public synchronized long getCapturedTimeOf(long timeOf){
		if(!mTimes.isEmpty()){
			long ms = 0;
			long last = 0;
			ArrayList<Long> local = new ArrayList<Long>(mTimes) ;
			for (Long l : local) {
				long dt = l - last;
				if(dt < 2000)
					ms += dt;
				// Same sum as getDuration(), but it stops at the frame equal to timeOf. If no
				// frame matches, it returns the whole duration.
				if(l != timeOf)
					last=l;
				else
					return ms;
			}
			return ms;
		}
		return 0;
	}
	
	public synchronized long getTimeAt(int index){
		if(mTimes.size() == 0)
			return 0;
		else{
			// An index past the end falls back to the first frame.
			if(index >= mTimes.size())
				index = 0;
			return mTimes.get(index);
		}
	}
	
	/**
	 * multi-thread: 
	 *  get the file path of a frame that has been captured on time
	 *   return "blah.../0.jpg" if time is 0
	 * */
	private String getCachePath(long time){
		// The file name is the capture time, so two frames with the same time share one file.
		return mFolder.getAbsolutePath() + "/" + time + ".jpg";
	}
	
	/**
	 * multi-thread: get a full size frame bitmap, or a 1x1 bitmap if out of memory
	 * */
	public Bitmap getBitmap(long time){
		try {
			// A maxSize of -1 means a full-size, quality-first decode.
			return getBitmap(time, -1);
		} catch (OutOfMemoryError e) {
			return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
	}
	
	/**
	 * single thread: get the thumbnail of the frame
	 * */
	
	public synchronized Bitmap getThumb(long time){
		Bitmap bmp = null;
		try {
			// mThumbs runs parallel to mTimes. An unknown time gives indexOf -1, which throws, so
			// null is returned.
			bmp = mThumbs.get(mTimes.indexOf(time));
		} catch (IndexOutOfBoundsException e) {
		}
		return bmp;
	}
	
	public synchronized long getTimeByPercent(float per){
		// per runs from 0 to 1 across the frames. With 61 frames, 0.5 gives index 30.
		int frame = Math.round((mTimes.size() - 1) * per);
		if(frame < 0)
			frame = 0;
		return frame >= mTimes.size() ? getTimeAt(mTimes.size() - 1) : mTimes.get(frame);
	}
	
	/**
	 * multi-thread: 
	 * 	get a frame bitmap, downsampled when maxSize > 0, rotated by its EXIF orientation
	 * */
	private Bitmap getBitmap(long time, int maxSize){
		// A time of 0 means no frame.
		if(time == 0)
			return null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		
		if(maxSize > 0){
			BitmapFactory.Options temp=new BitmapFactory.Options();
			temp.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(getCachePath(time), temp);
			int outHeight = temp.outHeight;
		    int outWidth = temp.outWidth;
			
			// The larger ratio keeps both sides near maxSize. 640x480 with 100 gives max(4, 6)
			// = 6.
			opt.inSampleSize = Math.max(outHeight / maxSize, outWidth / maxSize);
		}
		opt.inPreferQualityOverSpeed = maxSize == -1;
		Bitmap bmp = BitmapFactory.decodeFile(getCachePath(time), opt);
		
		Matrix mat = new Matrix();
		try {
			ExifInterface exif = new ExifInterface(getCachePath(time));
			int rot = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (rot) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				mat.postScale(1, -1);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				mat.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				mat.postRotate(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				mat.postRotate(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				mat.postRotate(270);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				mat.postRotate(-90);
				mat.postScale(1, -1);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				mat.postRotate(-90);
				mat.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_NORMAL:
			case ExifInterface.ORIENTATION_UNDEFINED:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The EXIF read above still runs when decoding failed. Only here is the missing bitmap
		// turned into null.
		if(bmp == null) return null;
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		return Bitmap.createBitmap(bmp, 0, 0, w, h, mat, true);
	}
	
	public synchronized int size(){
		return mTimes.size();
	}
	
	public int getPending(){
		return mPending.get();
	}
	
	/**
	 * Both lists are cleared on the calling thread, while the files are deleted on a new thread.
	 * getCachePath(0) is used only to find the folder.
	 */
	public synchronized void clear(){
		mThumbs.clear();
		mTimes.clear();
		new Thread(new Runnable() {
			@Override
			public void run() {
				File folder = new File(getCachePath(0)).getParentFile();
				if(folder.exists() && folder.isDirectory()){
					File[] files = folder.listFiles();
					for (File file : files) {
						file.delete();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Turns one NV21 frame into a JPEG on mYuvExecutor. Writing the file, the EXIF orientation and
	 * the list updates then run on the single I/O thread.
	 */
	class SaveImageTask implements Runnable{

		long time;
		ByteBuffer buffer;
		byte[] data;
		int w;
		int h;
		boolean isFront;
		int rotation;
		
		SaveImageTask(ByteBuffer buffer, long time, int w, int h, boolean isFront, int rotation){
			this.buffer = buffer;
			this.time = time;
			this.w = w;
			this.h = h;
			this.isFront = isFront;
			this.rotation = rotation;
			// Counted when the frame is queued in add(), and counted down once its JPEG is
			// compressed, before the disk write, or when the frame is dropped.
			mPending.incrementAndGet();
		}
		SaveImageTask(byte[] data, long time, int w, int h, boolean isFront, int rotation){
			this.data = data;
			this.time = time;
			this.w = w;
			this.h = h;
			this.isFront = isFront;
			this.rotation = rotation;
			mPending.incrementAndGet();
		}
		
		
		@Override
		public void run() {
			// Frames that waited longer than RECORD_DURATION in the queue are dropped before any
			// work.
			if(System.currentTimeMillis() - time > RECORD_DURATION){
				mPending.decrementAndGet();
				return;
			}
			if(data == null && buffer == null){
				mPending.decrementAndGet();
				return;
			}
			if(data == null){
				// Each executor thread reuses its own copy buffer when the size matches, which
				// saves an allocation per frame.
				byte[] b = mYuvData.get(Thread.currentThread());
				if (b == null || b.length != buffer.remaining())
					b = new byte[buffer.remaining()];
		        data = b;
		        buffer.get(data, 0, buffer.remaining());
		        mYuvData.put(Thread.currentThread(), data);
			}
	        
			YuvImage im=new YuvImage(data, ImageFormat.NV21, w, h, null);
			Rect r=new Rect(0, 0, w, h);
			final ByteArrayOutputStream baos=new ByteArrayOutputStream();
			im.compressToJpeg(r, 80, baos);
			// The frame bytes are not needed after compression.
			data=null;
			mPending.decrementAndGet();
			mIOExecutor.execute(new Runnable(){
				public void run() {
					try (FileOutputStream output = new FileOutputStream(getCachePath(time))) {
						output.write(baos.toByteArray());
						output.flush();
					} catch (IOException e) {
						// A frame that is not on disk is not listed.
						e.printStackTrace();
						return;
					}
					try {
				          ExifInterface exif = new ExifInterface(getCachePath(time));
				          // Only one turn is removed. Values other than 0, 90, 180 and 270 leave
				          // the orientation tag unset.
				          if(rotation >= 360)
				        	  rotation -= 360;
				          if(!isFront){
					          switch (rotation) {
					          case 0:
					        	  exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
					        	  break;
					          case 90:
					        	  exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
					        	  break;
					          case 180:
					        	  exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
					        	  break;
					          case 270:
					        	  exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
					        	  break;
					          }
				          }
				          else{
					          // The front camera is mirrored, so the tags for 90 and 270 are
					          // swapped compared with the back camera.
					          switch (rotation) {
					          case 0:
					        	  exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
					        	  break;
					          case 90:
					        	  exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
					        	  break;
					          case 180:
					        	  exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
					        	  break;
					          case 270:
					        	  exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
					        	  break;
					          }
				          }
				          exif.saveAttributes();
				        }catch(IOException ex){
				        	ex.printStackTrace();
				        } 
					
					if(THUMBNAIL_SIZE == 0){
						// Set on first use and capped at 100 px.
						THUMBNAIL_SIZE = (int)Math.min(App.dipToPx(50), 100);
					}	
					Bitmap thumb = getBitmap(time, THUMBNAIL_SIZE);
					
					// The lists change together under the lock that their readers take. Two
					// transcoding threads can finish out of order, so the time goes in at its
					// place in capture order, and the thumbnail at the same index.
					synchronized (Photos.this) {
						int at = mTimes.size();
						while (at > 0 && mTimes.get(at - 1) > time)
							at--;
						mTimes.add(at, time);
						mThumbs.add(at, thumb);
						
						//if out of date, delete
						for (int i = mTimes.size() - 1; i >= 0; i--) {
							if(time - mTimes.get(i) > RECORD_DURATION){
								long t = mTimes.get(i);
								File file = new File(getCachePath(t));
								file.delete();
								
								mTimes.remove(i);
								mThumbs.remove(i);
							}
						}
					}
				}
			});
			
	
		}
		
	}
	
	
}
