/*
 * Shows ten picture slots in a Gallery strip with a large preview above it, and lets the user
 * fill, replace or clear a slot with an image from the device's media store. Each slot's file path
 * is kept in the default SharedPreferences under the PIC keys and mirrored in the paths array,
 * which ImageAdapter holds as the same array object. Tapping or selecting a thumbnail sets
 * currentPosition and currentView, and every button acts on that slot: Import and Replace start
 * the image picker and onActivityResult saves the picked path, while Delete clears the slot at
 * once.
 */
package com.dalbevio.share.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalbevio.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SharePictureGallery extends Activity implements AdapterView.OnItemSelectedListener,View.OnClickListener {
    private ImageAdapter imageAdapter;
	/**
	 * Preference keys for slots 0 to 9 in order; deletePicture and onActivityResult rebuild the
	 * same keys as "pic" + position, so both spellings must stay in step.
	 */
	private static final String[] PIC={"pic0","pic1","pic2","pic3","pic4",
		"pic5","pic6","pic7","pic8","pic9"};
	/**
	 * Slot the buttons act on, set by taps and selection; starts at 0.
	 */
	private int currentPosition=0;
	/**
	 * Number of slots with no stored path; Import is disabled once it reaches zero.
	 */
	private int nullCount=0;
	private Gallery g;
	private ImageView main;
	private Button bImport,bReplace,bDelete;
	/**
	 * Slot index to image file path, or null for an empty slot; the adapter reads this same array
	 * when it builds thumbnails.
	 */
	private String[] paths;
	private String filepath;
	private SharedPreferences prefs;
	private static final int IMPORT_IMAGE=0;
	private static final int REPLACE_IMAGE=1;
	/**
	 * Thumbnail of the current slot, changed in place after a pick or delete so the strip updates
	 * without rebuilding the adapter.
	 */
	private ImageView currentView;
    /**
     * Only the length is read (getCount), which fixes the slot count at 10 to match PIC and paths.
     */
    private Integer[] mImageIds = {
        R.drawable.no_picture96x96,
        R.drawable.no_picture96x96,
        R.drawable.no_picture96x96,
        R.drawable.no_picture96x96,
        R.drawable.no_picture96x96,
        R.drawable.no_picture96x96,
        R.drawable.no_picture96x96,
        R.drawable.no_picture96x96,
        R.drawable.no_picture96x96,
        R.drawable.no_picture96x96
    };
		
	
	   @Override
	   public void onCreate(Bundle savedInstanceState) {
	       super.onCreate(savedInstanceState);
	       setContentView(R.layout.share_picture_gallery);
	       int m=0;
	       String pic;
	       // One entry per PIC key; m equals n on every pass of the loop below.
	       paths=new String [10];
	       prefs=PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
	       for(int n=0;n<PIC.length;n++)
	       {
	    	   pic=PIC[n];
	    	 
	    	   // An absent key counts as an empty slot.
	    	   if(this.prefs.contains(pic))
				{
					paths[m++]=this.prefs.getString(pic, null);
				 }
				 else
				 {
					 this.nullCount++;
					 paths[m++]=null;
				 }
	       }
	       g = (Gallery) findViewById(R.id.gallery);
	       main=(ImageView)findViewById(R.id.main);
	       bImport=(Button)findViewById(R.id.bimport);
	       bReplace=(Button)findViewById(R.id.replace);
	       bDelete=(Button)findViewById(R.id.delete);
	       bImport.setOnClickListener(this);
	       bReplace.setOnClickListener(this);
	       bDelete.setOnClickListener(this);
	       // With every slot filled there is nothing to import into, so the button starts
	       // disabled.
	       if(this.nullCount==0)
	       {
	    	   this.bImport.setEnabled(false);
	       }
	       // The adapter gets the paths array itself, not a copy.
	       this.imageAdapter=new ImageAdapter(this,paths);
	       g.setAdapter(imageAdapter);
	       // Shows slot 0, the same slot the simulated click below selects.
	       if(paths[0]!=null)
	       {
	    	   Bitmap photo =decodeFile(new File(paths[0]));
	    	   main.setImageBitmap(photo);
	       }
	       else
	    	   main.setImageResource(R.drawable.no_picture96x96);
	       g.setOnItemSelectedListener(this);
	       // A tap decodes the file at full size, unlike decodeFile; if the stored file no longer
	       // exists the previous preview stays.
	       g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	   		public void onItemClick(AdapterView parent,View v,int position,long id)
	    	   		{
	    	   				
	    	   				currentPosition=position;
	    	   				currentView=(ImageView)v;
	    	   				
	    	   				if(paths[position]!=null)
	    	   		  		{
	    	   	  					
	    	   				  		File file = new File(paths[position]);
	    	   				  		if(file.exists())
	    	   				  		{
	    	   				  			FileInputStream fs;
									try {
										fs = new FileInputStream(file);
									
	    	   				  			Bitmap photo = BitmapFactory.decodeStream(fs);
	    	   				  			main.setImageBitmap(photo);
	    	   				  			fs.close();
	    	   				  		} catch (FileNotFoundException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
	    	   				  		}
	    	   		  		}
	    	   				else
	    	   					main.setImageResource(R.drawable.no_picture96x96);
	    	   			}
	    	    	   		
	    	   });
	       this.registerForContextMenu(g);
	        g.getChildAt(0);
	        // Simulated click on the first slot, so currentPosition points at slot 0 before any
	        // button is pressed (before layout there is no child view yet: see onClick).
	        g.performItemClick(
	                    g.getChildAt(0),
	                    0,
	                    0L);
	        g.bringChildToFront(g.getChildAt(0));
	      
	   }
	   
	   
	   
	   /**
	    * Import and Replace both open the picker over external media-store images and differ only
	    * in request code; Delete acts immediately.
	    */
	   public void onClick(View v) {
		   Intent intent;
		   // The simulated click in onCreate runs before layout, when the gallery has no views yet.
		   if (currentView == null) {
			   currentView = (ImageView) g.getSelectedView();
		   }
		   switch(v.getId())
		   {
		   case R.id.bimport:
		   			intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		 
		   			startActivityForResult(intent,IMPORT_IMAGE);
		   			break;
		   case R.id.replace:
		   			intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			 
		   			startActivityForResult(intent,REPLACE_IMAGE);
		   			break;
		   case R.id.delete:
			   	deletePicture();
			   	break;
		   default:
			   break;
		   }
	   }

	
	   
	   /**
	    * Clears the current slot: removes its key, nulls its paths entry and shows the placeholder
	    * in preview and thumbnail, leaving the image file untouched. nullCount rises only when the
	    * slot held a path, so deleting an empty slot does not count it twice.
	    */
	   private void deletePicture()
	   {
		   SharedPreferences.Editor editor=this.prefs.edit();
		   editor.remove("pic" + this.currentPosition);
		   if (this.paths[this.currentPosition] != null) {
			   this.nullCount++;
		   }
		   // After a delete at least one slot is empty, so Import is turned back on.
		   if(!this.bImport.isEnabled())
		   {
			   this.bImport.setEnabled(true);
		   }
		   editor.commit();
		   this.main.setImageResource(R.drawable.no_picture96x96);
		   this.currentView.setImageResource(R.drawable.no_picture96x96);
		   this.paths[this.currentPosition]=null;
	   }
	   /**
	    * Results other than RESULT_OK are ignored. Both branches turn the content URI into a file
	    * path through the DATA column, then show the image and store it under the current slot's
	    * key; only Import adjusts nullCount. Import writes the current slot, not the first empty
	    * one.
	    */
	   protected void onActivityResult(int requestCode,int resultCode,Intent data)
	   {	
		   super.onActivityResult(requestCode, resultCode, data);
		   
		   Uri selectedimage;
		   String[] filepathcolumn;
		   Cursor cursor;
		   int columnindex;
		   if(resultCode==RESULT_OK)
		   {  
			   if(requestCode==REPLACE_IMAGE)
			   {		  	
				       selectedimage=data.getData();
				       filepathcolumn=new String[]{MediaStore.Images.Media.DATA};
				       // The picked URI names one image, so the first row holds its path.
				       cursor=getContentResolver().query(selectedimage, filepathcolumn, null, null, null);
				       cursor.moveToFirst();
				       columnindex=cursor.getColumnIndex(filepathcolumn[0]);
				       filepath=cursor.getString(columnindex);
				       cursor.close();
				       File file = new File(filepath);
				       // If the path is not an existing file nothing is stored and a toast is
				       // shown; the Import branch skips such a file silently.
				       if(file.exists())
				       {
				    	   
				    	   Bitmap photo=this.decodeFile(file);
				    	   main.setImageBitmap(photo);
					
				    	   this.currentView.setImageBitmap(photo);
				    	   this.currentView.invalidate();
				    	   this.paths[this.currentPosition]=filepath;
				    	   SharedPreferences.Editor editor=this.prefs.edit();
				    	   editor.putString("pic" + this.currentPosition, filepath);
				    	   editor.commit();
				       }
				       else
				       {
				    	   Toast.makeText(this,R.string.no_file, Toast.LENGTH_LONG).show();
				       }
			   }
			   else if(requestCode==IMPORT_IMAGE)
			   {   
				   
				    selectedimage=data.getData();
			        filepathcolumn=new String[]{MediaStore.Images.Media.DATA};
			        cursor=getContentResolver().query(selectedimage, filepathcolumn, null, null, null);
			        cursor.moveToFirst();
			        columnindex=cursor.getColumnIndex(filepathcolumn[0]);
			        filepath=cursor.getString(columnindex);
			        cursor.close();
			        File file = new File(filepath);
			        if(file.exists())
			        {
			        	
			        	
			        	Bitmap photo=this.decodeFile(file);
			        	main.setImageBitmap(photo);
			        	this.currentView.setImageBitmap(photo);
			        	this.currentView.invalidate();
				    
			        	SharedPreferences.Editor editor=this.prefs.edit();
			        	editor.putString("pic" + this.currentPosition, filepath);
			        	editor.commit();
			        	// One fewer empty slot, if this one was empty. Import switches off when none
			        	// are left.
			        	if (this.paths[this.currentPosition] == null) {
			        		this.nullCount--;
			        	}
			        	this.paths[this.currentPosition] = filepath;
			        	if(nullCount<=0)
			        	{
			        		this.bImport.setEnabled(false);
			        	}
			        }
		        }
		   }
	   }
	   
	   /**
	    * Inner, non-static class so it can call the activity's obtainStyledAttributes and read
	    * mImageIds.
	    */
	   public class ImageAdapter extends BaseAdapter 
	   {
				String list[];
		      int mGalleryItemBackground;
		      private Context mContext;
		      
		      public ImageAdapter(Context c,String[] list) {
		          mContext = c;
		          this.list=list;
		          // Reads the galleryItemBackground resource, 0 if the theme has none; recycle
		          // must follow the read.
		          TypedArray attr = obtainStyledAttributes(R.styleable.Gallery1);
		          mGalleryItemBackground = attr.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
		          attr.recycle();
		      }		

			public int getCount() {
		          // Always 10, however many slots are filled.
		          return mImageIds.length;
		      }

			public Object getItem(int position) {		          
		          return position;
		      }

			public long getItemId(int position) {		          
		          return position;
		      }

		      /**
		       * Builds a fresh 80 by 90 pixel thumbnail on every call, ignoring convertView and
		       * decoding at full size; the view id is its position. A stored path whose file is
		       * gone yields a view with only the background.
		       */
		      public View getView(int position, View convertView, ViewGroup parent) {
			         
			         ImageView i = new ImageView(mContext);
			         i.setDrawingCacheEnabled(true);
			         i.setId(position);
			         if(list[position]!=null)
				  		{
			        			        			  						
			  						File file = new File(list[position]);
			  						if(file.exists())
			  						{
			  							FileInputStream fs;
										try {
											fs = new FileInputStream(file);
									
			  								Bitmap photo = BitmapFactory.decodeStream(fs);
			  								i.setImageBitmap(photo);
			  								fs.close();
			  							} catch (FileNotFoundException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										}
			  						}
				  		}
				  		else
			  			{
				  				
			  				i.setImageResource(R.drawable.no_picture96x96);
			  				
			  			}			
			         i.setScaleType(ImageView.ScaleType.FIT_XY);
			         i.setLayoutParams(new Gallery.LayoutParams(80, 90));
			         i.setBackgroundResource(mGalleryItemBackground);
			         return i;
		      }
	  }
	   
	   /**
	    * Two-pass decode: the first pass reads only the size, the second decodes with
	    * inSampleSize, doubled while both halved sides stay at 70 or more. Example: 1000x800
	    * halves to 500x400, 250x200, 125x100, then 62 is under 70, so scale is 8 and the bitmap is
	    * about 125x100. Returns null when the file cannot be opened.
	    */
	   private Bitmap decodeFile(File f){
		    Bitmap b = null;
		    
		    //Decode image size
		    BitmapFactory.Options o = new BitmapFactory.Options();
		    o.inJustDecodeBounds = true;

		    FileInputStream fis;
			try {
				fis = new FileInputStream(f);
			
		    BitmapFactory.decodeStream(fis, null, o);
		    
		    int width_tmp=o.outWidth, height_tmp=o.outHeight;
		    int scale=1;
		    while(true){
		        if(width_tmp/2 < 70 || height_tmp/2 < 70) 
		        	break;
		        width_tmp/=2;
		        height_tmp/=2;
		        scale*=2;
		    }

		    //Decode with inSampleSize
		    BitmapFactory.Options o2 = new BitmapFactory.Options();
		    o2.inSampleSize=scale;
		    fis = new FileInputStream(f);
		    b = BitmapFactory.decodeStream(fis, null, o2);
			} catch (FileNotFoundException e) {
				
			}
		    
		    return b;
		}

	  /**
	   * Selection (a fling or the keys) moves the current slot and shows its picture.
	   */
	  public void onItemSelected(AdapterView<?> parent,View view,int position,long id) {
	        // Unlike a tap, selection goes through decodeFile, so the preview is subsampled.
	        currentPosition=position;
	        currentView=(ImageView)view;
	        if(paths[position]!=null)
	        	main.setImageBitmap(decodeFile(new File(paths[position])));
	        else
	        	main.setImageResource(R.drawable.no_picture96x96);
	    }

	    public void onNothingSelected(AdapterView<?> parent) {
	    }



}
