package com.quanotec.dailycomix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.FloatMath;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.quanotec.dailycomix.provider.ComicIndex;
import com.quanotec.dailycomix.provider.ComicInfo;
import com.quanotec.dailycomix.provider.ComicInfoProvider;

import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * The Activity that actually displays the comic and allows the user to interact with it.
 * An image view holds the comic image and an ad view sits below it.  Previous and next indicators
 * are shown on top of the image while it is dragged, so the user can easily go to the previous or
 * next comic.  Two buttons allow the user to zoom in or out on the comic, and an editor action
 * reloads the current comic.
 */
public class ViewActivity extends Activity implements ILoadListener, View.OnTouchListener, DialogInterface.OnCancelListener, TextView.OnEditorActionListener
{
	private static final AdRequest adRequest = new AdRequest();
	
	private int mode = NONE;
	private static final int NONE = 0;
	private static final int CLICK = 1;
	private static final int DRAG = 2;
	private static final int ZOOM = 3;
	
	private float oldDist;
	
	private ComicInfo _provider;
	private Bitmap _image = null;
	private String _name = "";
	
	private final Matrix curMatrix = new Matrix();
	private final Matrix savedMatrix = new Matrix(); //used in calculating translations
	private final PointF start = new PointF(); //location of the very first start of the eventlist, used in calculating translations
	private final PointF mid = new PointF(); //used in zooming
	
	private ProgressDialog _dialog;
	private RetrievingPageThread retrThread = null;
	private ImageLoadingThread imgThread    = null;
	
	private float minZoom = 1;
	
	/**
	 * The PageChooser activity (PageChooserTabWidget) can return an index
	 * of a new image
	 */
	public static final int BROWSE_PAGES = 3;
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// adRequest is static, so test devices and keywords are shared by every instance of this
		// activity.
		adRequest.addTestDevice(AdRequest.TEST_EMULATOR); 

		//setup the view
        setContentView(R.layout.main);
        
        Bundle extras = this.getIntent().getExtras(); 
    	
        _name = extras.getString("name");
        
		setTitle("DailyComix - "+_name);
        
        _provider = ComicInfoProvider.getInstance(this).getComicInfo(_name);
        
        if(_provider == null)
		{
			//without a valid comic info there is nothing to show, so just finish 
			finish();
		}
		else
		{
			//if we got this far, that means we have a valid comic info, so notify the comic info provider that the comic was visited
			ComicInfoProvider.getInstance(this).notifyVisitedComic(_name);
			
			//if we were started by notification, then set the notified index as the current one and display that index
			String index = extras.getString("notify");
			// The "notify" extra, when present, overrides the saved index so the notified comic is
			// shown.
			if(index!=null)
			{
				_provider.setSavedIndex(index);
			}
	        
	        //hook up the image view to the touch event
			final ImageView imgView = (ImageView)findViewById(R.id.main_img);
	        imgView.setOnTouchListener(this);
	        
	     // Look up the AdView as a resource and load a request.
	        AdView adView = (AdView)this.findViewById(R.id.ad);
	        
	        String keywords = _provider.getKeywords();
	        // Keywords are split on whitespace; the TreeSet drops duplicates and sorts them.
	        StringTokenizer tokenizer = new StringTokenizer(keywords);
	        TreeSet<String> keywordSet = new TreeSet<String>();
	        while(tokenizer.hasMoreTokens())
	        {
	        	keywordSet.add(tokenizer.nextToken());
	        }
	        adRequest.setKeywords(keywordSet);
	        
	        adView.loadAd(adRequest);
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();		
	}
	
	private void zoomImage(float factor)
	{	
		float[] matrixValues = new float[9];
		curMatrix.getValues(matrixValues);
		
		// The zoom resets translation because setScale replaces the whole matrix. Example: scale 2
		// with factor 1.5 gives 3.
		float scale = matrixValues[Matrix.MSCALE_X]*factor;
		curMatrix.setScale(scale,scale);
		
		//grab the image view (used to display the current comic image)
		ImageView imgView = (ImageView)findViewById(R.id.main_img);
		imgView.setImageMatrix(curMatrix);
		imgView.setScaleType(ImageView.ScaleType.MATRIX);
		
		//if we are at the smallest size possible, then disable the zoom out button
		ImageButton zoomOutButton = (ImageButton)findViewById(R.id.zoom_out_button);
		// The zoom-out button is disabled once the scale reaches the fit scale computed in
		// loadedImage. 0.66666f undoes 1.5f only approximately, so after a round trip the scale
		// may sit just above minZoom and the button may stay enabled.
		if(minZoom>=scale)
		{
			zoomOutButton.setEnabled(false);
		}
		else
		{
			zoomOutButton.setEnabled(true);
		}		
	}
	
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		//if the event is a valid submittal event then ...
		if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE ||
				actionId == EditorInfo.IME_ACTION_SEND || actionId==EditorInfo.IME_ACTION_UNSPECIFIED) 
		{
			//first hide the on screen keyboard
			InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        in.hideSoftInputFromWindow(v.getApplicationWindowToken(),
	                    InputMethodManager.HIDE_NOT_ALWAYS);
	        
        	//reload the image
        	try
        	{
	        	reloadImage(false);
        	}
        	catch(Throwable t)
        	{
        		Logger.getLogger().logException(t, this, _name, (_provider!=null)?_provider.getIndex():null);
        	}

		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		ImageButton zoomInButton = (ImageButton)findViewById(R.id.zoom_in_button);
		ImageButton zoomOutButton = (ImageButton)findViewById(R.id.zoom_out_button);
		
		//if we are viewing this comic with the zoom buttons turned on, then display them and set the listeners
		if(Preferences.getEnableZoom())
		{
			zoomInButton.setVisibility(View.VISIBLE);
			zoomInButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					zoomImage(1.5f);
				}
			});
			
			zoomOutButton.setVisibility(View.VISIBLE);
			zoomOutButton.setEnabled(false); //disable on default
			zoomOutButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					zoomImage(0.66666f);
				}
			});
		}
		else //otherwise hide the zoom buttons
		{
			zoomInButton.setVisibility(View.GONE);
			zoomOutButton.setVisibility(View.GONE);
		}
		
		if(_image == null)
		{
			loadLatest();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		
		bundle.putString("index", _provider.getIndex());
		bundle.putString("name", _name);
		
		// The bitmap is only saved when no load is in progress, so a half-loaded state is not
		// restored.
		if(imgThread==null&&_image!=null)
		{
			bundle.putParcelable("image", _image);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		boolean success = false;
		if(savedInstanceState!=null)
		{
			String index = savedInstanceState.getString("index");
			_name = savedInstanceState.getString("name");
			_provider = ComicInfoProvider.getInstance(this).getComicInfo(_name);
			if(index!=null&&index.length()>0)
			{
				try
				{
					_provider.goToIndex(index);
					
					_image = (Bitmap)savedInstanceState.getParcelable("image");
					if(_image!=null&&!_image.isRecycled())
					{
						// loadedImage touches views, so it is posted to the UI thread and runs
						// once the restored activity is up.
						new Handler().post(new Runnable()
						{
			                public void run()
			                {
			                	loadedImage(_image);
			                }
			            });
					}
					success = true;
				}
				catch(Throwable t)
				{
	        		Logger.getLogger().logException(t, this, _name, (_provider!=null)?_provider.getIndex():null);
				}
				
			}
		}
		
		if(!success)
		{
			loadLatest();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		cancelThreads();
		
		ChooserTabWidget.updateService(this);
	}
	
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	public void onCancel(DialogInterface dialog)
	{
		cancelThreads();
	}
	
	/**
	 * Cancels a currently running image load thread or page retrieving thread.
	 */
	private void cancelThreads()
	{
		if(_dialog!=null)
		{
			_dialog.dismiss();
			_dialog = null;
		}
		if(retrThread!=null)
		{
			retrThread.interrupt();
			retrThread = null;
		}
		if(imgThread!=null)
		{
			imgThread.interrupt();
			imgThread = null;
		}
	}
	
	///////////////////////////////
	/////////// MENU //////////////
	///////////////////////////////

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.viewmenu, menu);
		
		//if the current provider has no extra information, then hide the "Show Extra" item
		MenuItem extra = menu.findItem(R.id.menu_item_showextra);
		// Extra text that is null or empty hides the menu item.
		String text = _provider.getExtraText();
		extra.setVisible(text==null||text.length()<=0?false:true);

		return true;
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		MenuItem fav = menu.findItem(R.id.menu_item_favorite);
		if(_provider.isFavorite())
		{
			fav.setIcon(R.drawable.ic_menu_favorite_remove);
			fav.setTitle(R.string.remove_as_favorite);
		}
		else
		{
			fav.setIcon(R.drawable.ic_menu_favorite_add);
			fav.setTitle(R.string.add_as_favorite);
		}
		
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean success = false;
		
		switch(item.getItemId())
		{
			case R.id.menu_item_favorite:
				//first check if already a favorite - toggle it
				if(_provider.isFavorite())
				{
					// The favorite is removed by the current index; adding builds a ComicIndex
					// from order, title and index.
					_provider.removeFavIndex(_provider.getIndex());
    				Toast.makeText(this, "Removed from favorites", Toast.LENGTH_LONG).show();
				}
				else //otherwise add it as a favorite
				{
					_provider.addFavIndex(new ComicIndex(_provider.getOrdr(), _provider.getTitle(), _provider.getIndex()));
    				Toast.makeText(this, "Added as favorite", Toast.LENGTH_LONG).show();
				}
				
				success = true;
				break;
			case R.id.menu_item_first:
				try
				{
					_provider.goToFirst();
		        	reloadImage(false);
				}
				catch(Throwable t)
	        	{
	        		Logger.getLogger().logException(t, this, _name, (_provider!=null)?_provider.getIndex():null);
	        	}
				success = true;
				break;
			case R.id.menu_item_latest:
				try
				{
					_provider.goToLatest();
		        	reloadImage(false);
				}
				catch(Throwable t)
	        	{
	        		Logger.getLogger().logException(t, this, _name, (_provider!=null)?_provider.getIndex():null);
	        	}
				success = true;
				break;
			case R.id.menu_item_random:
				try
				{
		        	_provider.goToRandom();
		        	reloadImage(false);
				}
				catch(Throwable t)
	        	{
	        		Logger.getLogger().logException(t, this, _name, (_provider!=null)?_provider.getIndex():null);
	        	}
				success = true;
				break;
			case R.id.menu_item_pages:
	            Intent mIntent = new Intent(this,PageChooserTabWidget.class);
	            mIntent.putExtra("name",_name); //add the comic name to the Intent
	            mIntent.putExtra("index",_provider.getIndex()); //add the current index to the Intent
	            startActivityForResult(mIntent, BROWSE_PAGES);//open renderer widget
				success = true;
				break;
			case R.id.menu_item_showextra:
	            showExtra();
	            success = true;
				break;
		}
		
		/* items not handled here fall back to the default handling */
		return success?true:super.onOptionsItemSelected(item);
	}
	
	/**
	 * navigate to the latest comic
	 */
	private void loadLatest()
	{
		//only load the latest if the page retriever and the image loader thread are NOT currently running
		if(retrThread==null&&imgThread==null)
		{
			showRetrieveDialog();
			(retrThread = new RetrievingPageThread(_provider,this)).start();
		}
	}
	
	/**
	 * Show the dialog that we are retrieving the page index information
	 */
	private void showRetrieveDialog()
	{
		_dialog = ProgressDialog.show(this,"","Finding Comic...",true);
		_dialog.setCancelable(true);
		_dialog.setOnCancelListener(this);
	}

	/**
	 * Tell the ImageLoadThread to reload the image.
	 * 
	 * EXTERNAL API
	 * 
	 * @param forceRefresh true if we need to reload the image every time, even if just viewed
	 */
	public void reloadImage(boolean forceRefresh)
	{
		// Any running load is cancelled first, which also nulls imgThread, so the branch below
		// always starts a fresh thread.
		cancelThreads();
		
		if(_image!=null)
		{
			_image = null;
			// The old bitmap is dropped and collection requested before a new image is decoded, to
			// lower peak memory.
			System.gc();
		}
		
		if(imgThread==null)
		{
			showImageDialog();
			imgThread = new ImageLoadingThread(_provider.getComicUrl(), _provider.getSaveFilename(), getCacheDir(), this, forceRefresh);
			imgThread.start();
		}
	}
	
	/**
	 * Show the dialog that we are loading the image.
	 */
	private void showImageDialog()
	{
		_dialog = ProgressDialog.show(this,"","Loading Image...",true);
		_dialog.setCancelable(true);
		_dialog.setOnCancelListener(this);
	}

	/**
	 * Notification function that the ImageLoadingThread has loaded the desired image
	 * from the web.  This function will load the image view with the new image and reset
	 * the matrix to scale it to fit.
	 * 
	 * EXTERNAL API
	 * 
	 * @param bm The Bitmap of the image that has just been loaded 
	 */
	public void loadedImage(Bitmap bm)
	{
		_image = bm;
		
		//dismiss the loading dialog
		if(_dialog!=null)
		{
			_dialog.dismiss();
			_dialog = null;
		}
		
		// The thread reference is cleared here before cancelThreads runs so that its error is read
		// first and the finished thread is not interrupted.
		if(imgThread!=null)
		{
			Throwable t = imgThread.getError();
			
			imgThread = null;
			
			if(t!=null)
			{
        		Logger.getLogger().logException(t, this, _name, (_provider!=null)?_provider.getIndex():null);
        		return;
			}
		}
		
		//stop any currently running threads
		cancelThreads();

		//the display size is used when the image view has not been laid out yet
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		//grab the image view (used to display the current comic image)
		ImageView imgView = (ImageView)findViewById(R.id.main_img);
		imgView.setVisibility(View.VISIBLE);
		
		if(_image!=null&&!_image.isRecycled())
		{
			// keep hold of the old bitmap so it can be recycled once replaced
			BitmapDrawable oldImage = (BitmapDrawable)imgView.getDrawable();
			Bitmap oldBitmap = null;
			if(oldImage!=null)
			{
				oldBitmap = oldImage.getBitmap();
			}
			imgView.setImageDrawable(new BitmapDrawable(getResources(), _image));
			if(oldBitmap!=null)
			{
				oldBitmap.recycle();
			}
		}
		
		//this will determine the scale that will fit the comic on the screen the best
		float scale = 0;
		// Portrait images fit the display width. Others fit the view height, or, before layout
		// when the view height is still 0, the display height minus 48 px for the ad. Example:
		// display 800 high, image 376 high gives a scale of 2.
		if(_image.getHeight() > _image.getWidth())
		{
			scale = (float)display.getWidth()/(float)_image.getWidth();
		}
		else if(imgView.getHeight()==0)
		{
			//when loaded, the imgView may NOT have updated, so use the display set at the beginning when it does not properly load the first time
			scale = (float)(display.getHeight()-48/*just ad view*/)/(float)_image.getHeight();
		}
		else
		{
			//fit the image height to the image view
			scale = (float)imgView.getHeight()/(float)_image.getHeight();
		}
		
		// This scale becomes the lower bound for button zoom.
		minZoom = scale;
		
		//use the matrix to scale the comic image
		curMatrix.setScale(scale, scale);
		imgView.setImageMatrix(curMatrix);
		imgView.setScaleType(ImageView.ScaleType.MATRIX);
		
		//set the title to include the title of the comic (if it was provided)
		String title = _provider.getTitle();
		if(title!=null)
		{
			setTitle(_name+" - "+title);
		}
	}
	
	/**
	 * Notification function that the ImageLoadingThread failed to load a comic image.
	 * 
	 * EXTERNAL API
	 */
	public void loadingImageFailed()
	{
		//dismiss the loading dialog
		if(_dialog!=null)
		{
			_dialog.dismiss();
			_dialog = null;
		}
		
		if(imgThread!=null)
		{
			Throwable t = imgThread.getError();
			
			if(t!=null)
			{
        		Logger.getLogger().logException(t, this, _name, (_provider!=null)?_provider.getIndex():null);
			}
		}
		
		//hide the image view
		ImageView imgView = (ImageView)findViewById(R.id.main_img);
		imgView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Notification function that the PageRetrievingThread loaded the data required for loading
	 * an image into this cartoon.  Null out that retrieving thread and attempt to load
	 * this new image using the ImageLoadingThread.
	 * 
	 * EXTERNAL API
	 */
	public void loadedPage()
	{
    	//dismiss the loading dialog
		if(_dialog!=null)
		{
			_dialog.dismiss();
			_dialog = null;
		}
		
		if(retrThread!=null)
		{
			Throwable t = retrThread.getError();
			
			retrThread = null;
			
			// An interrupted retrieval is treated like success and still triggers an image load.
			if(t!=null&&!(t instanceof InterruptedException))
			{
        		Logger.getLogger().logException(t, this, _name, (_provider!=null)?_provider.getIndex():null);
			}
			else
			{
				//LOAD IMAGE
				reloadImage(false);
			}
		}
	}
	
	public void loadedSeries() {}
	
	public void loadedFB(int mode) {}
	
	/**
	 * Show a dialog box with extra text provided by the current comic
	 */
	public void showExtra()
	{
		//show the extra text in a dialog, if there is any
		String extra = _provider.getExtraText();
		if(extra==null)
		{
	        Toast.makeText(this, "No Extra", Toast.LENGTH_SHORT).show();
		}
		else
		{
			AlertDialog.Builder extrabox = new AlertDialog.Builder(this);
			extrabox.setMessage(extra);
			extrabox.setNeutralButton("Ok",
	                new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int which) {}
	             });
			extrabox.show();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	public boolean onTouch(View v, MotionEvent event)
	{	
        if(_image!=null)
        {
        	//grab the image view to display the proper information into all the widgets and also find the center and forward and back thirds of the image view
    		ImageView imgView = (ImageView)v;
        	float onehalf = imgView.getWidth()/2;
        	float onethird = imgView.getWidth()/3;
        	
        	//we also need the next and previous button to display the proper information
    		ImageView prevImg = (ImageView)findViewById(R.id.prev_image);
    		ImageView nextImg = (ImageView)findViewById(R.id.next_image);
        	
            // ACTION_MASK strips the pointer index bits so multi-touch events match the plain
            // action constants.
            switch(event.getAction()&MotionEvent.ACTION_MASK)
            {
            	case MotionEvent.ACTION_DOWN:
            		//set the saved matrix so that it can be used when calculating translation of
            		//events down the list
            		savedMatrix.set(curMatrix);
            		
            		//remember where the touch started (used when calculating transformations)
            		start.set(event.getX(), event.getY());
            		mode = CLICK; //set start of a click
            		break;
	            case MotionEvent.ACTION_UP:
	        	case MotionEvent.ACTION_POINTER_UP:
	            	//take the previous and next image views and set them to invisible, since the drag is now over!
	            	prevImg.setVisibility(View.GONE);
	            	nextImg.setVisibility(View.GONE);
	            	// A touch that never moved counts as a tap and shows the extra text.
	            	if(mode==CLICK)
	            	{
	                    showExtra();
	            	}
	            	else if(mode==DRAG)
	            	{
	            		//grab the current translation information and the match box of the image
	            		float[] matrixValues = new float[9];
	            		curMatrix.getValues(matrixValues);
	            		
	            		// Drag release: a positive MTRANS_X translation means the image's left
	            		// edge sits right of the view's left edge; past one third of the view
	            		// width that counts as a swipe to the previous comic.
	            		float xr = matrixValues[Matrix.MSCALE_X]*_image.getWidth();
	            		
	            		float movex = 0;
	            		// When the image has been dragged right, it always snaps back so its left
	            		// edge meets the view's left edge, whether or not navigation happened.
	            		if(matrixValues[Matrix.MTRANS_X]>0)
	            		{
	            			if(matrixValues[Matrix.MTRANS_X]>onethird)
	            			{
	            				try
			            		{
			            			_provider.goToPrevious();

			            			reloadImage(false);
			            		}
			            		catch(Throwable t)
			                	{
			                		Logger.getLogger().logException(t, this, _name, _provider.getIndex());
			                	}
	            			}
	            			
	            			//move the image back to the left edge
	            			movex = -matrixValues[Matrix.MTRANS_X];
	            		}
	            		else if(matrixValues[Matrix.MTRANS_X]+xr<imgView.getWidth())
	            		{
	            			if(matrixValues[Matrix.MTRANS_X]+xr<imgView.getWidth()-onethird)
	            			{
			            		try
			            		{
			            			_provider.goToNext();
			            			
			            			reloadImage(false);
			            			
			            			// Returns before the matrix is reset, unlike the
			            			// previous-comic branch, so the next-comic move skips the
			            			// snap-back translate and the final setImageMatrix.
			            			return true;
			            		}
			            		catch(Throwable t)
			                	{
			                		Logger.getLogger().logException(t, this, _name, _provider.getIndex());
			                	}
	            			}
	            			
	            			//move the image back to the right edge
	            			movex = imgView.getWidth()-xr-matrixValues[Matrix.MTRANS_X];
	            		}
	            		
	            		//move it in the x direction only
	            		curMatrix.postTranslate(movex, 0);
	            	}
	            	mode = NONE;
	            	break;
	        	case MotionEvent.ACTION_MOVE:
	        		if(mode==CLICK)
	        		{
	        			mode = DRAG;
	        		}
	        		if(mode==DRAG)
	        		{
	        			//take the original matrix and set it as the first saved one
	            		curMatrix.set(savedMatrix);
	            		
	            		//grab the current translation information and the match box of the image
	            		float[] matrixValues = new float[9];
	            		curMatrix.getValues(matrixValues);
	            		
	            		float x = event.getX()-start.x;
	            		float xr = matrixValues[Matrix.MSCALE_X]*_image.getWidth();
	            		
	            		//show previous once the image is dragged more than a third to the right
	            		if(matrixValues[Matrix.MTRANS_X]+x>onethird&&x>0)
	            		{
	            			if(matrixValues[Matrix.MTRANS_X]+x>onehalf)
	            			{
	            				//make sure that the image does not move too far to the right
	            				x = -matrixValues[Matrix.MTRANS_X]+onehalf;
	            			}
	            			
	            			prevImg.setVisibility(View.VISIBLE);
	            		}
	            		else
	            		{
	            			prevImg.setVisibility(View.GONE);
	            		}
	            		//show next once the image is dragged more than a third to the left
	            		if(matrixValues[Matrix.MTRANS_X]+xr+x<imgView.getWidth()-onethird)
	            		{
	            			if(matrixValues[Matrix.MTRANS_X]+xr+x<imgView.getWidth()-onehalf)
	            			{
	            				//make sure that the image does not move too far to the left
	            				x = imgView.getWidth()-xr-matrixValues[Matrix.MTRANS_X]-onehalf;
	            			}
	            			
	            			nextImg.setVisibility(View.VISIBLE);
	            		}
	            		else
	            		{
	            			nextImg.setVisibility(View.GONE);
	            		}
	            		
	            		float y = event.getY()-start.y;
	            		float yb = matrixValues[Matrix.MSCALE_Y]*_image.getHeight();
	            		// Vertical bounds: the top edge may not go below the view top, and the
	            		// bottom edge may not rise above the view bottom. An image shorter than
	            		// the view is pushed by the second rule to sit at the bottom.
	            		if(matrixValues[Matrix.MTRANS_Y]+y>0&&y>0)
	            		{
	            			//make sure that the image does not move too far down
	            			y = -matrixValues[Matrix.MTRANS_Y];
	            		}
	            		else if(matrixValues[Matrix.MTRANS_Y]+yb+y<imgView.getHeight())
	            		{
	            			//make sure that the image does not move too far up
	            			y = imgView.getHeight()-yb-matrixValues[Matrix.MTRANS_Y];
	            		}
	            		
	            		//move it in the relative direction of the point you moved
	            		curMatrix.postTranslate(x, y);
	        		}
	        		else if(mode==ZOOM)
	        		{
		        		float newDist = spacing(event);
		        		// Pinch distances of 10 px or less are ignored, which also keeps oldDist
		        		// from being tiny when it is divided into newDist.
		        		if (newDist > 10f)
		        		{
		        			//make sure that the image does not get smaller than the screen
		        			
		        			//take the original matrix and set it as the first saved one
				            curMatrix.set(savedMatrix);
		        			
		                    // The scale is relative to the matrix saved at pointer-down. Example:
		                    // fingers 100 px apart growing to 150 px give 1.5.
		                    float scale = newDist/oldDist;
		                    
		                    float[] matrixValues = new float[9];
		            		curMatrix.getValues(matrixValues);
		                    
		        			// A portrait image is limited so its width never shrinks below the
		        			// view width; a landscape one so its height never shrinks below the
		        			// view height. The replacement scale is the factor that makes the
		        			// dimension exactly fill the view.
		        			if(_image.getWidth()<_image.getHeight())
		        			{
		        				if(matrixValues[Matrix.MSCALE_X]*scale*_image.getWidth()<imgView.getWidth())
		        				{
		        					//keep the image at least as wide as the view
		        					scale = imgView.getWidth()/matrixValues[Matrix.MSCALE_X]/_image.getWidth();
		        				}
		        			}
		        			else
		        			{
		        				if(matrixValues[Matrix.MSCALE_Y]*scale*_image.getHeight()<imgView.getHeight())
		        				{
		        					//keep the image at least as tall as the view
		        					scale = imgView.getHeight()/matrixValues[Matrix.MSCALE_Y]/_image.getHeight();
		        				}
		        			}
		        			
			                curMatrix.postScale(scale, scale, mid.x, mid.y);
		        		}
	        		}
	        		break;
	            case MotionEvent.ACTION_POINTER_DOWN:
	                oldDist = spacing(event);
	                // Zoom mode starts only when the two pointers are more than 10 px apart;
	                // otherwise the gesture keeps its current mode.
	                if (oldDist > 10f)
	                {
	                	//take the original matrix and set it as the first saved one
	                    savedMatrix.set(curMatrix);
	                    midPoint(mid, event);
	                    mode = ZOOM;
	                }
	            	break;
            }
            
     		imgView.setImageMatrix(curMatrix);
    		imgView.setScaleType(ImageView.ScaleType.MATRIX);
    		imgView.invalidate(); //invalidate the currently displayed view so that it will redraw
        }
        
        //by returning true, you will be letting the event thread know that you handled the event
        return true;
	}
	
	/**
	 * Calculate the spacing between two pointers in two fingered zoom.
	 * @param event the current event holding the two pointers 
	 * @return the distance between the two points
	 */
	private float spacing(MotionEvent event)
	{
	   float x = event.getX(0) - event.getX(1);
	   float y = event.getY(0) - event.getY(1);
	   return FloatMath.sqrt(x * x + y * y);
	}
	
	/**
	 * Calculate the mid point between two pointers in two fingered zoom.
	 * @param point the point that will be modified to contain the mid point
	 * @param event the current event holding the two pointers
	 */
	private void midPoint(PointF point, MotionEvent event)
	{
	   float x = event.getX(0) + event.getX(1);
	   float y = event.getY(0) + event.getY(1);
	   point.set(x / 2, y / 2);
	}
	
	/**
	 * For JUnit Use Only
	 * 
	 * @return the current comic info
	 */
	public final ComicInfo getProviderJUnit()
	{
		return _provider;
	}

	/**
	 * For JUnit Use Only
	 * 
	 * @return the currently displayed image
	 */
	public final Bitmap getBitmapJUnit()
	{
		return _image;
	}

	 /*
	  * (non-Javadoc)
	  * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	  */
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data)
	 {
		 super.onActivityResult(requestCode,resultCode,data);
		 switch(requestCode)
		 {
			case BROWSE_PAGES:
		 		if(resultCode==RESULT_OK)
		 		{
		 			// "newIndex" may be missing, in which case the current comic is kept.
		 			String index = data.getExtras().getString("newIndex");
		 			if(index!=null)
		 			{
		 				try
			         	{
				    		_provider.goToIndex(index);
				    		
			    			reloadImage(false);
			         	}
		 				catch(Throwable t)
		 				{
		 					Logger.getLogger().logException(t, this, _name, index);
		 				}
		 			}
		 		}
		 		break;
		 }
	 }
	 
	 @Override 
	 public void onDestroy()
	 {
		 super.onDestroy();
		 
		 _image = null;
		 // The bitmap reference is dropped and collection requested when the activity is
		 // destroyed.
		 System.gc();
	 }
}
