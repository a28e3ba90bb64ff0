/*
 * Saves the finished canvas bitmap to a file and shares it. Saving names the file after the
 * selected brand, model and modification. Sharing first saves the file, then posts the bitmap as
 * base64 together with wheel and model data. The server reply supplies the title, description,
 * tags and link for a send intent that attaches the saved file through FileProvider. Loading is
 * shown before the request and is finished in sendShareIntent on both success and failure.
 */
package app.panels;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.mireno.App;
import com.mireno.MainActivity;
import com.mireno.R;
import com.mireno.Utils.HttpTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.fenlaza.WheelPicker;

import app.utils.ImageUtils;

public class SharePanel extends BasePanel
{

	public SharePanel ( MainActivity activity, View containerView )
	{
		super( activity, containerView );

		View hideBtn = containerView.findViewById( R.id.hideBtn );
		hideBtn.setOnClickListener( this.hideClickListener );

		View saveResultBtn = containerView.findViewById( R.id.saveResultBtn );
		saveResultBtn.setOnClickListener( this.saveClickListener );

		View sharePhotoBtn = containerView.findViewById( R.id.sharePhotoBtn );
		sharePhotoBtn.setOnClickListener( this.shareClickListener );
	}

	/**
	 * Initialized before the constructor body runs, so the constructor attaches a non-null
	 * listener; the same holds for the two listeners below.
	 */
	View.OnClickListener hideClickListener = this::onHideClick;

	private void onHideClick( View view )
	{
		this.hide();
	}

	View.OnClickListener saveClickListener = this::onSaveClick;

	/**
	 * The saved file is not used here; a null result has already shown its toast.
	 */
	private void onSaveClick( View view )
	{
		this.saveResult();
		this.hide();
	}

	View.OnClickListener shareClickListener = this::onShareClick;

	private void onShareClick( View view )
	{
		this.shareResult();
	}

	/**
	 * Expects a reply of the form {"data": {"title", "description", "tags": [...], "url"}}; any
	 * missing key or a bad reply lands in the catch. Non-blank tags become hashtags between the
	 * description and the link: description "D", tags "a", " ", "b" and url U give "D\n#a #b \nU".
	 */
	private void sendShareIntent( final File photoFile, String response )
	{
		try
		{
			JSONObject shareData = new JSONObject( response ).getJSONObject( "data" );

			Intent shareIntent = new Intent();
			shareIntent.setAction( Intent.ACTION_SEND );

			String photoTitle = shareData.getString( "title" );
			String photoDesc = shareData.getString( "description" ) + "\n";
			JSONArray photoTags = shareData.getJSONArray( "tags" );
			for ( int i = 0; i < photoTags.length(); i++ )
			{
				if ( !photoTags.getString( i )
						.trim()
						.equals( "" ) )
				{
					photoDesc += "#" + photoTags.getString( i ) + " ";
				}
			}

			photoDesc += "\n" + shareData.getString( "url" );

			// The authority is the package name plus ".provider". It must match a FileProvider
			// declared for the app whose paths cover the saved file, or this call throws.
			Uri shareFileUri = FileProvider.getUriForFile( activity, activity.getPackageName() + ".provider", photoFile );

			shareIntent.setType( "image/jpeg" );

			shareIntent.putExtra( Intent.EXTRA_TITLE, photoTitle );
			shareIntent.putExtra( Intent.EXTRA_TEXT, photoDesc );
			shareIntent.putExtra( Intent.EXTRA_STREAM, shareFileUri );
			// Lets the chosen receiving app read the content URI.
			shareIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
			activity.startActivity( Intent.createChooser( shareIntent, activity.getString( R.string.share_photo ) + "..." ) );

			activity.finishLoading( true, true );

		}
		catch ( Exception e )
		{
			e.printStackTrace();
			activity.finishLoading( true, false );
		}
	}

	public File saveResult()
	{
		return this.saveResultFile( false );
	}

	/**
	 * The name joins brand, model and modification titles with "_"; spaces and slashes in the
	 * modification title are replaced. Example: "A", "B", "1.6 (205/55)" give "A_B_1.6_(205_55)".
	 * Returns null with a toast when there is no result.
	 */
	public File saveResultFile( boolean temp )
	{
		// getResult may return null when there is nothing to save.
		Bitmap bmResult = activity.getCanvas().getResult();
		if ( bmResult != null )
		{
			VehicleSelectorPanel autoSelector = activity.getAutoSelector();
			String filename = autoSelector.getBrandList().getSelectedLabel() + "_" + autoSelector.getModelList().getSelectedLabel() + "_" + autoSelector.getModificationList().getSelectedLabel().replaceAll( "[ /]", "_" );
			return ImageUtils.saveBitmap( activity, bmResult, filename );
		}
		else
		{
			Toast.makeText( activity, R.string.not_saved_result, Toast.LENGTH_LONG ).show();
		}
		return null;
	}

	/**
	 * The saved file is what gets attached. The bitmap is read again to build the upload, and the
	 * panel fades out before the request starts.
	 */
	public void shareResult()
	{
		final File photoFile = this.saveResultFile( true );
		if ( photoFile == null )
		{
			return;
		}

		Bitmap bmResult = activity.getCanvas().getResult();
		if ( bmResult != null )
		{
			this.hide();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 75 is ignored.
			bmResult.compress( Bitmap.CompressFormat.PNG, 75, baos );
			byte[] byteArray = baos.toByteArray();
			// Base64.DEFAULT breaks the encoded text into lines, and the "base64," prefix comes
			// before it.
			String photoData = "base64," + Base64.encodeToString( byteArray, Base64.DEFAULT );

			Map<String, String> params = new HashMap<String, String>();
			params.put( "action", "getShareData" );
			params.put( "img", photoData );

			WheelPicker.WheelItem selectedWheel = activity.getFenlaZa().getSelectedWheel();
			// A wheel with model name "X" and diameter 17 is sent as "X (R17)".
			params.put( "wheel_name", selectedWheel.getModelName() + " (R" + selectedWheel.getDiameter() + ")" );
			params.put( "model_id", activity.getAutoSelector().getModelId() );
			params.put( "submodel_id", activity.getAutoSelector().getSubmodelId() );
			// "0" only when the app language is "ru", and "1" for any other language.
			params.put( "is_eng", App.getLanguage().equals( "ru" ) ? "0" : "1" );

			activity.showLoading();
			new HttpTask( MainActivity.DATA_URL, params, "POST", ( response ) -> {

				this.sendShareIntent( photoFile, response );

			} ).execute();
		}
		else
		{
			Toast.makeText( activity, R.string.not_saved_result, Toast.LENGTH_LONG ).show();
		}
	}
}
