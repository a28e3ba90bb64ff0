/*
 * Photo source panel with three buttons: hide, take a photo through the camera panel, and pick an
 * image from the gallery. Taking a photo works only while the camera panel reports ready, and a
 * show listener recolors that button to match each time the panel appears. Picking asks for
 * storage write permission first, then starts a pick intent whose result returns to the activity
 * under REQUEST_PICK_IMAGE.
 */
package app.panels;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mireno.MainActivity;
import com.mireno.R;

import app.utils.ImageUtils;

public class PhotoPanel extends BasePanel
{

	/**
	 * Kept as a field so the show listener can recolor it.
	 */
	View createPhoto;

	public PhotoPanel ( MainActivity activity, View view )
	{
		super( activity, view );

		View hideBtn = view.findViewById( R.id.hideBtn );
		hideBtn.setOnClickListener( ( _view ) -> this.onHideClick( activity, _view ) );

		createPhoto = view.findViewById( R.id.createPhoto );
		createPhoto.setOnClickListener( this.createPhotoClickListener );

		View loadPhoto = view.findViewById( R.id.loadPhoto );
		loadPhoto.setOnClickListener( this.loadPhotoClickListener );

		// onEnd runs as the base fade-in begins, so the button color reflects camera readiness at
		// each showing, not only at construction.
		addShowListener( new PanelListener()
		{
			@Override
			public void onStart()
			{
			}

			@Override
			public void onEnd()
			{
				if ( activity.getCameraPanel()
						.isCameraReady() )
				{
					createPhoto.setBackgroundColor( ContextCompat.getColor( activity, R.color.button ) );
				}
				else
				{
					createPhoto.setBackgroundColor( ContextCompat.getColor( activity, R.color.buttonDisabled ) );
				}
			}
		} );
	}

	/**
	 * When the total reported by getFenlaZa is above zero, the footer is scheduled to WHEELS mode;
	 * the panel fades out either way.
	 */
	private void onHideClick( MainActivity activity, View _view )
	{
		if ( activity.getFenlaZa()
				.getTotalCount() > 0 )
		{
			activity.scheduleFooterMode( MainActivity.FooterMode.WHEELS );
		}

		this.hide();
	}

	/**
	 * Does nothing while the camera is not ready or its view is already visible. Otherwise it
	 * hides the auto info, shows the camera panel with the create-photo hint, then fades this
	 * panel out.
	 */
	private void onCreatePhotoClick( View _view )
	{
		if ( !activity.getCameraPanel()
				.isCameraReady() )
		{
			return;// блокировка
		}

		if ( activity.getCameraPanel()
				.getContentView()
				.getVisibility() != View.VISIBLE )
		{
			activity.showAutoInfo( false );
			activity.getCameraPanel()
					.show();
			activity.showStepInfo();
			activity.getStepInfoText()
					.setText( R.string.info_create_photo );

			this.hide();
		}
	}

	/**
	 * Field initializers run after super(...) returns and before the rest of the constructor body,
	 * so this listener is already set when the constructor attaches it.
	 */
	public View.OnClickListener createPhotoClickListener = this::onCreatePhotoClick;

	/**
	 * Without the permission, only the request is made and no picker opens here. pickPhoto is
	 * public and checks the permission again on its own.
	 */
	private void onLoadPhotoClick( View _view )
	{
		if ( !ImageUtils.hasPermission( activity, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
		{
			ActivityCompat.requestPermissions( activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, MainActivity.REQUEST_PHOTO_PERMISSION );
		}
		else
		{
			this.pickPhoto();
		}
	}

	public View.OnClickListener loadPhotoClickListener = this::onLoadPhotoClick;

	public void pickPhoto()
	{
		try
		{
			Intent chooseFileIntent = null;
			// External images are used only when the permission is held and storage is mounted,
			// read-write or read-only. Every other case falls back to the internal images URI.
			if ( ImageUtils.hasPermission( activity, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{

				activity.showAutoInfo( false );
				String state = Environment.getExternalStorageState();
				if ( state.equals( Environment.MEDIA_MOUNTED ) || state.equals( Environment.MEDIA_MOUNTED_READ_ONLY ) )
				{
					chooseFileIntent = new Intent( Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
				}
			}
			if ( chooseFileIntent == null )
			{
				chooseFileIntent = new Intent( Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI );
			}
			// Any failure while building or starting the intent, such as no app able to handle it,
			// ends in the error toast.
			activity.startActivityForResult( chooseFileIntent, MainActivity.REQUEST_PICK_IMAGE );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			Toast.makeText( activity, R.string.photo_pick_error, Toast.LENGTH_LONG )
					.show();
		}
	}
}
