/*
 * Lets an activity pick an image from a content picker or the camera, crop it to a 1200 by 1200
 * square, then either upload it or store its file URI for registration. Each launch first checks
 * the storage permission. If the permission is missing, it asks for it with the same request code,
 * and onRequestPermissionsResult relaunches the flow on a grant. The host activity must forward
 * its results to onActivityResult, which chains picker or camera results into the cropper and the
 * crop result into upload or save. cameraPhotoUri, croppedImageFile and isAvatarPhoto carry state
 * between these calls, and onSaveInstanceState and onCreate keep them across activity recreation.
 */
package com.evrario.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.android.camera.CropImageIntentBuilder;
import com.evrario.R;
import com.evrario.events.PhotoUploadedEvent;
import com.evrario.jobs.UploadPhotoJob;
import com.evrario.model.Photo;
import com.evrario.model.responses.PwalResponse;
import com.evrario.screen.EmailLoginSignupAct;
import com.evrario.screen.MyProfileActivity;
import com.evrario.server.PWALServerApi;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoHelper {
	private Activity act;
	/**
	 * Request codes for the picker and camera flows. The _AVATAR variants mark the result as an
	 * avatar, and PICTURE_CROP identifies the cropper's result. Permission requests reuse these
	 * same codes.
	 */
	public static final int PICK_FROM_FILE = 1;
	public static final int PICK_FROM_CAMERA = 2;
	public static final int PICK_FROM_FILE_AVATAR = 3;
	public static final int PICK_FROM_CAMERA_AVATAR = 4;
	public static final int PICTURE_CROP = 100;
	protected Boolean deletePicture = null;
	private String idToUpdate = null;

	/**
	 * Set when a pick or camera result arrives, and read at upload time to choose the job path
	 * over the AsyncTask path.
	 */
	private boolean isAvatarPhoto = false;
	private Photo avatarPhoto;
	// if true, upload the cropped photo; if false, store its URI for registration
	private boolean uploadAfterCrop = false;
	
	/**
	 * Width and height in pixels of the cropped output passed to the crop intent builder.
	 */
	public static final int NEW_REQUIRED_SIZE = 1200;
    private static final int OLD_REQUIRED_SIZE = 1000;

	/**
	 * File URI the camera was told to write to. handleCameraResult reads it instead of the
	 * returned intent, so it must survive activity recreation.
	 */
	private Uri cameraPhotoUri;
	/**
	 * Destination of the current crop, set in openImageCropper and read when the PICTURE_CROP
	 * result returns.
	 */
	private File croppedImageFile;
    private static final String SAVED_CROPPED_FILE = "cropped_file";

	private static final String SAVED_URI = "camera_uri";
	private static final String IS_AVATAR = "is_avatar";
	private static final String TAG = "PhotoHelper";

	/**
	 * act receives every startActivityForResult and permission request, so it must forward
	 * onActivityResult and onRequestPermissionsResult to this helper.
	 */
	public PhotoHelper(Activity act, boolean uploadAfterCrop) {
		this.act = act;
        this.uploadAfterCrop = uploadAfterCrop;
	}

	public void launchPhotoIntent(int requestCode) {
        
        // Without storage permission, the request is made with requestCode itself, so
        // onRequestPermissionsResult can tell which flow to resume.
        if(!isStoragePermissionGranted()){
            openPermissionsRequest(requestCode, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
        else {
            Intent photoPickerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            photoPickerIntent.setType("image/*");

            photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);

            act.startActivityForResult(Intent.createChooser(photoPickerIntent, act.getString(R.string.select_photo_source)), requestCode);
        }

    }

    public boolean isStoragePermissionGranted() {
        return ContextCompat.checkSelfPermission(act,Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED;
    }

    public void openPermissionsRequest(int requestCode, String[] perms){
        ActivityCompat.requestPermissions(act, perms, requestCode);
    }

    /**
     * Returns true when requestCode belongs to one of these flows, whatever the grant result. Only
     * a single granted result counts as success, so a cancelled request with empty arrays shows
     * the denial toast.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        if(requestCode == PICK_FROM_FILE ||requestCode == PICK_FROM_FILE_AVATAR){
            handled = true;
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                launchPhotoIntent(requestCode);
            } else {

                showPermissionDeniedError();
            }
        }

        else if(requestCode == PICK_FROM_CAMERA ||requestCode == PICK_FROM_CAMERA_AVATAR){
            handled = true;
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                launchCameraIntent(requestCode);
            } else {

                showPermissionDeniedError();
            }
        }

        // Facebook photo selection request codes
        else if(requestCode == MyProfileActivity.FB_PHOTO_CHOICE_AVATAR ||requestCode == MyProfileActivity.FB_PHOTO_CHOICE_PICTURE){
            handled = true;

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                ((MyProfileActivity) act).openFacebookPhotoSelector(requestCode);
            } else {

                showPermissionDeniedError();

            }
        }


        return handled;
    }

    private void showPermissionDeniedError() {
        Toast.makeText(act,R.string.please_allow_this_permission_to_continue,Toast.LENGTH_SHORT).show();
    }

    /**
     * Creates an empty file in the public Pictures directory and asks the camera to write there
     * via EXTRA_OUTPUT. The file's URI is stored first so the result handler can find it.
     */
    public void launchCameraIntent(int requestCode) {
        if (!isStoragePermissionGranted()) {
            openPermissionsRequest(requestCode, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
        else {
            File photo = null;
            try {
                // place where to store camera taken picture
                photo = this.createImageFile();
                cameraPhotoUri = Uri.fromFile(photo);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(act, R.string.there_was_a_generic_error, Toast.LENGTH_SHORT).show();
                return;
            }

            if (photo != null) {
                Intent photoPickerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));

                act.startActivityForResult(Intent.createChooser(photoPickerIntent, act.getString(R.string.select_camera)), requestCode);
            }
            else {
                Log.e(TAG, "PHOTO FILE NULL");
            }
        }

    }
	

	/**
	 * Handles only RESULT_OK results, so a cancelled result returns false. Picker and camera codes
	 * set isAvatarPhoto, open the cropper and return its outcome. A PICTURE_CROP result uploads or
	 * saves croppedImageFile. newPhotoAmount is used only on the upload path, as an analytics
	 * property. Unknown codes return false so the caller can handle them.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data, int newPhotoAmount) {
		boolean result = false;
		if (resultCode == Activity.RESULT_OK) {
			result = true;
			if (requestCode == PICTURE_CROP) {
				if (uploadAfterCrop) {
					uploadPhoto(croppedImageFile, newPhotoAmount);
				} else {
					saveCroppedURI(croppedImageFile);
				}
			} else if (requestCode == PICK_FROM_FILE) {

                // A picker result without an intent has no URI to crop, so it is reported as
                // unhandled.
                if(data == null)
                    return false;
                isAvatarPhoto = false;

                Uri imageUri = data.getData();

                result = openImageCropper(imageUri);

			}

			else if (requestCode == PICK_FROM_FILE_AVATAR) {

                if(data == null)
                    return false;
				isAvatarPhoto = true;
                result = openImageCropper(data.getData());


			}
			
			else if (requestCode == PICK_FROM_CAMERA) {
				isAvatarPhoto = false;

				result = handleCameraResult(data);
			}
			
			else if (requestCode == PICK_FROM_CAMERA_AVATAR) {
				isAvatarPhoto = true;

				result = handleCameraResult(data);
			}
			else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Stores the cropped file's URI for registration and, when the host is the email sign-up
	 * screen, tells it a photo is ready.
	 */
	private void saveCroppedURI(File croppedImageFile) {
        Uri uri = Uri.fromFile(croppedImageFile);
		LogicUtil.setRegistrationPhotoURI(act, uri);
        if(act instanceof EmailLoginSignupAct){
            ((EmailLoginSignupAct) act).onPhotoSelected();
        }

	}


	/**
	 * Tells the media scanner about the new camera file, then crops it from cameraPhotoUri.
	 * Returns false if no camera URI is set.
	 */
	private boolean handleCameraResult(Intent data) {
        Log.e(TAG, "CAMERA RESULT GO");
		boolean result = false;
		if (cameraPhotoUri != null) {
			Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
			mediaScanIntent.setData(cameraPhotoUri);
			act.sendBroadcast(mediaScanIntent);

			result = openImageCropper(cameraPhotoUri);


		}
		return result;
	}

	/**
	 * Returns false for a null URI without starting anything. Otherwise it names the output
	 * <current millis>.jpg in the external storage root and starts the cropper with PICTURE_CROP,
	 * so its result comes back to onActivityResult.
	 */
	private boolean openImageCropper(Uri selectedImageURI) {

		boolean result = true;
		
		if(selectedImageURI == null) {
			return !result;
		}
		
		croppedImageFile = new File(Environment.getExternalStorageDirectory(), String.valueOf(System.currentTimeMillis()) + ".jpg");

        Uri croppedImage = Uri.fromFile(croppedImageFile);

	    CropImageIntentBuilder cropImage = new CropImageIntentBuilder(NEW_REQUIRED_SIZE, NEW_REQUIRED_SIZE, croppedImage);
        cropImage.setOutlineCircleColor(act.getResources().getColor(R.color.pwal_blue));
        cropImage.setSourceImage(selectedImageURI);
        cropImage.setCircleCropVisual(true);
        act.startActivityForResult(cropImage.getIntent(act), PICTURE_CROP);
	    
		return result;
	}

	/**
	 * Avatar photos go to the background job manager as an UploadPhotoJob. Other photos are sent
	 * by a ProcessBitmapTask with no photo to update. A progress dialog is shown first, only when
	 * the host is the profile screen.
	 */
	private void uploadPhoto(File croppedImageFile, int newPhotoAmount) {
        if(act instanceof MyProfileActivity){
            ((MyProfileActivity) act).showProgressDialog(R.string.uploading_photo);
        }

        LogicUtil.sendMixpanelEvent(act,"DidUploadPhoto");
        LogicUtil.setMixpanelProperty(act,"Number of photos",newPhotoAmount);

        if(isAvatarPhoto) {

            MyApplicationContext.jobManager.addJobInBackground(new UploadPhotoJob(croppedImageFile));

        } else {

            new ProcessBitmapTask(act,null).execute(croppedImageFile);
        }


	}

	/**
	 * Uploads one file off the main thread with the user's stored auth. It posts a
	 * PhotoUploadedEvent on the app event bus, carrying the returned photo on success or null on
	 * failure, then deletes the file on the main thread.
	 */
	public static class ProcessBitmapTask extends AsyncTask<File, Void, PwalResponse> {

		private File inputImageFile = null;
		private Activity act;

		private Photo photoToUpdate;

		public ProcessBitmapTask(Activity act, Photo photoToUpdate) {
			this.act = act;
			this.photoToUpdate = photoToUpdate;
		}

		@Override
		protected PwalResponse doInBackground(File... params) {

			File file = params[0];

			// Only the first file argument is used. A null file skips the upload and posts no
			// event.
			return file != null ? uploadFile(file) : null;

		}

		private PwalResponse uploadFile(File imageFileToUpload) {
			PwalResponse response = null;

			if (imageFileToUpload != null) {
				PwalResponse photoReponse = null;
				inputImageFile = imageFileToUpload;

				photoReponse = PWALServerApi.submitUserPhoto(LogicUtil.getUserAuthFromSharedPreferences(act),
						imageFileToUpload, false);

				// Success needs both a response and a photo in it; anything else falls through to
				// the failure event below.
				if (photoReponse != null) {
					if (photoReponse.getPhoto() != null) {
						response = photoReponse;

						MyApplicationContext.eventBus.post(new PhotoUploadedEvent(response.getPhoto(), false, true));


                        LogicUtil.sendMixpanelEvent(act,"UploadPhoto");
					}

				}
			}

            if(response == null){
                MyApplicationContext.eventBus.post(new PhotoUploadedEvent(null, false, false));


            }



			return null;
		}

		/**
		 * The local file is deleted whether the upload succeeded or not. inputImageFile is set
		 * only when an upload was attempted.
		 */
		@Override
		protected void onPostExecute(PwalResponse response) {

			try {
				if (inputImageFile != null && inputImageFile.exists()) {
					inputImageFile.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setAvatar(Photo avatarPhoto) {
		this.avatarPhoto = avatarPhoto;

	}

	public Photo getAvatar() {
		return this.avatarPhoto;
	}

	/**
	 * Restores the flow state saved by onSaveInstanceState. Call it from the activity's onCreate,
	 * since a crop or camera result after recreation needs cameraPhotoUri and croppedImageFile.
	 */
	public void onCreate(Bundle savedInstanceState) {

		if (savedInstanceState != null) {

			if (savedInstanceState.containsKey(SAVED_URI)) {
				this.cameraPhotoUri = savedInstanceState.getParcelable(SAVED_URI);
			}

			if (savedInstanceState.containsKey(IS_AVATAR)) {
				this.isAvatarPhoto = savedInstanceState.getBoolean(IS_AVATAR);
			}

			if (savedInstanceState.containsKey(SAVED_CROPPED_FILE)) {
				this.croppedImageFile = (File) savedInstanceState.getSerializable(SAVED_CROPPED_FILE);
			}

		}
	}

	/**
	 * Saves the URI and the file only when they are set, so onCreate checks for each key before
	 * restoring.
	 */
	public void onSaveInstanceState(Bundle outState) {
		if (cameraPhotoUri != null) {
			outState.putParcelable(SAVED_URI, cameraPhotoUri);
		}
		outState.putBoolean(IS_AVATAR, isAvatarPhoto);

		if (croppedImageFile != null) {
			outState.putSerializable(SAVED_CROPPED_FILE, croppedImageFile);
		}

	}
	
	/**
	 * createTempFile appends its own unique part after the timestamped prefix, so two photos taken
	 * in the same second get different names. It throws IOException if the file can't be created
	 * in the directory.
	 */
	private File createImageFile() throws IOException {
  	  String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
  	  String imageFileName = "JPEG_" + timeStamp + "_";
  	  File storageDir = Environment.getExternalStoragePublicDirectory(
  	            Environment.DIRECTORY_PICTURES);
  	  return File.createTempFile(
  	      imageFileName,  /* prefix */
  	      ".jpg",         /* suffix */
  	      storageDir      /* directory */
  	  );
  	}
	

}
