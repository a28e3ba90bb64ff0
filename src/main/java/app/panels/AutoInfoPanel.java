/*
 * Fetches vehicle data with a POST request and renders it as views inside the autoInfoContent
 * layout. loadAutoInfo sends the request, and its callback hands the response text to
 * parseAutoInfo. parseAutoInfo stores the parsed object in autoInfo and always calls
 * renderAutoInfo. Rendering empties the container and rebuilds two sections: a wheels section,
 * made of a summary line plus one block per complect kind from "w", and a tyres section with one
 * block per kind from "t"; buildComplectLayout makes each block. Missing or malformed parts are
 * skipped one by one, while a missing "data" object leaves the container empty.
 */
package app.panels;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mireno.MainActivity;
import com.mireno.R;
import com.mireno.Utils.HttpTask;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.utils.ImageUtils;

public class AutoInfoPanel extends BasePanel
{

	/**
	 * Emptied at the start of every render, so repeated loads never stack results.
	 */
	LinearLayout content;
	/**
	 * Screen density, cast to int and used as the separator height in pixels: at density 2.75 a
	 * separator is 2 px high, and at 0.75 it is 0 px.
	 */
	float density;
	/**
	 * Both margins are pixel sizes from dimension resources. The vertical one pads rows and
	 * separates each icon from its text; the horizontal one is used only as the top padding of a
	 * block heading.
	 */
	private int verticalMargin;
	private int horizontalMargin;

	/**
	 * Keys are the array names looked up in both the "w" and "t" objects, and values are the
	 * string resources for each block heading. A LinkedHashMap keeps insertion order, so blocks
	 * appear as zavod, zamen, tuning. The map is static and is refilled by each constructor call.
	 */
	static Map<String, Integer> complectNames;
	/**
	 * Holds the last parsed response, or null when parsing failed.
	 */
	private JSONObject autoInfo;

	public AutoInfoPanel ( MainActivity activity, View mainView )
	{
		super( activity, mainView );

		this.density = activity.getResources().getDisplayMetrics().density;

		this.content = (LinearLayout) mainView.findViewById( R.id.autoInfoContent );

		complectNames = new LinkedHashMap<>();
		complectNames.put( "zavod", R.string.zavod_complect );
		complectNames.put( "zamen", R.string.zamen_complect );
		complectNames.put( "tuning", R.string.tuning_complect );

		this.horizontalMargin = activity.getResources().getDimensionPixelSize( R.dimen.activity_horizontal_margin );
		this.verticalMargin = activity.getResources().getDimensionPixelSize( R.dimen.activity_vertical_margin );

	}

	/**
	 * The render runs even after a failed parse, so a bad response clears whatever an earlier
	 * response had shown.
	 */
	private void parseAutoInfo( String response )
	{
		try
		{
			this.autoInfo = new JSONObject( response );
		}
		catch ( Exception e )
		{
			this.autoInfo = null;
			Log.e( "StudioDebug", "SearchByAutoWindow bad search", e );
		}

		this.renderAutoInfo();
	}

	/**
	 * Rebuilds content from autoInfo, with each try block guarding one part so that a missing
	 * field drops only that part. The outermost catch clears everything when a step outside the
	 * inner blocks fails, such as reading "data".
	 */
	private void renderAutoInfo()
	{
		this.content.removeAllViews();
		if ( this.autoInfo == null )
		{
			return;
		}
		try
		{
			// A false "success" shows the server's errorMessage as a toast. A response missing
			// either key returns quietly, with the container already empty.
			if ( !this.autoInfo.getBoolean( "success" ) )
			{
				Toast.makeText( activity, autoInfo.getString( "errorMessage" ), Toast.LENGTH_SHORT )
						.show();
				return;
			}
		}
		catch ( Exception e )
		{
			return;
		}

		JSONObject data;

		try
		{
			data = this.autoInfo.getJSONObject( "data" );
			JSONObject wheels;
			TextView paramsSeparator = null;

			try
			{
				// The wheels heading is added before "w" is read, so it stays on screen even when
				// no wheel blocks follow.
				LinearLayout wheelsTitleLayout = new LinearLayout( activity );
				wheelsTitleLayout.setOrientation( LinearLayout.HORIZONTAL );
				wheelsTitleLayout.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
				wheelsTitleLayout.setPadding( 0, verticalMargin, 0, 0 );

				ImageView iv = new ImageView( activity );
				iv.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
				ImageUtils.setBackground( iv, ImageUtils.getDrawable( activity, R.drawable.complect_wheels ) );
				wheelsTitleLayout.addView( iv );

				TextView tv = new TextView( new ContextThemeWrapper( activity, R.style.wheels_complect ) );
				tv.setPadding( verticalMargin, 0, 0, 0 );
				tv.setText( activity.getString( R.string.wheels_params ) );
				tv.setTextColor( Color.WHITE );
				wheelsTitleLayout.addView( tv );

				this.content.addView( wheelsTitleLayout );

				try
				{
					// w_character parsing
					JSONObject w_character = data.getJSONObject( "w_character" );
					// When w_character is absent, the lookup just above throws, and the summary
					// line and its separator are both skipped.
					TextView wcharacters_tv = new TextView( new ContextThemeWrapper( activity, R.style.label_blue ) );
					wcharacters_tv.setPadding( 0, verticalMargin, 0, verticalMargin );
					String wcharactersTitle = "";

					// Each part is optional, and a missing key only leaves that part out. With pcd
					// "5x112", diametr "57.1" and no gaika, the line reads "PCD: 5x112; " followed
					// by the diameter label and ": 57.1; ".
					try
					{
						String wpcdTitle = "PCD: " + w_character.getString( "pcd" ) + "; ";
						wcharactersTitle += wpcdTitle;
					}
					catch ( Exception e )
					{
					}

					try
					{
						String diameterTitle = activity.getString( R.string.diameter ) + ": " + w_character.getString( "diametr" ) + "; ";
						wcharactersTitle += diameterTitle;
					}
					catch ( Exception e )
					{
					}

					try
					{
						String wgaikaTitle = w_character.getString( "gaika" );
						wcharactersTitle += wgaikaTitle;
					}
					catch ( Exception e )
					{
					}

					// A blank summary adds neither the line nor its separator.
					if ( !wcharactersTitle.trim().equals( "" ) )
					{
						wcharacters_tv.setText( wcharactersTitle );
						this.content.addView( wcharacters_tv );

						paramsSeparator = new TextView( new ContextThemeWrapper( activity, R.style.border_horizontal ) );
						paramsSeparator.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, (int) density ) );
						this.content.addView( paramsSeparator );
					}
					// Cleared so that the trailing-separator removal after the wheel blocks cannot
					// take away the separator that follows this summary line.
					paramsSeparator = null;
				}
				catch ( Exception e )
				{
				}

				try
				{
					// A missing "w" skips all wheel blocks and logs the error.
					wheels = data.getJSONObject( "w" );

					// Each non-empty kind adds its block followed by a separator. With zavod and
					// tuning present, the order is block, separator, block, separator.
					for ( Map.Entry<String, Integer> complect : complectNames.entrySet() )
					{
						LinearLayout complectLayout = buildComplectLayout( wheels, complect.getKey() );
						if ( complectLayout != null )
						{
							this.content.addView( complectLayout );

							paramsSeparator = new TextView( new ContextThemeWrapper( activity, R.style.border_horizontal ) );
							paramsSeparator.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, (int) density ) );
							this.content.addView( paramsSeparator );
						}
					}

					// Removes the separator after the last block, so in the example above the
					// second separator goes and the list ends on a block.
					if ( paramsSeparator != null )
					{
						this.content.removeView( paramsSeparator );
						paramsSeparator = null;
					}
				}
				catch ( Exception e )
				{
					Log.e( "StudioDebug", "SearchByAutoWindow bad wheels", e );
				}
			}
			catch ( Exception e )
			{
				Log.e( "StudioDebug", "SearchByAutoWindow bad wheels", e );
			}

			try
			{
				// Unlike the wheels heading, the tyres heading is built only after "t" is found,
				// so without tyre data no tyre heading appears.
				JSONObject tyres = data.getJSONObject( "t" );

				LinearLayout tyresTitleLayout = new LinearLayout( activity );
				tyresTitleLayout.setOrientation( LinearLayout.HORIZONTAL );
				tyresTitleLayout.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );

				ImageView iv_ = new ImageView( activity );
				iv_.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
				ImageUtils.setBackground( iv_, ImageUtils.getDrawable( activity, R.drawable.complect_tyres ) );
				tyresTitleLayout.addView( iv_ );

				TextView tv_ = new TextView( new ContextThemeWrapper( activity, R.style.wheels_complect ) );
				tv_.setPadding( verticalMargin, 0, 0, 0 );
				tv_.setText( activity.getString( R.string.tyres_params ) );
				tv_.setTextColor( Color.WHITE );
				tyresTitleLayout.addView( tv_ );

				this.content.addView( tyresTitleLayout );

				for ( Map.Entry<String, Integer> complect : complectNames.entrySet() )
				{
					LinearLayout complectLayout = buildComplectLayout( tyres, complect.getKey() );
					if ( complectLayout != null )
					{
						this.content.addView( complectLayout );
						paramsSeparator = new TextView( new ContextThemeWrapper( activity, R.style.border_horizontal ) );
						paramsSeparator.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, (int) density ) );
						this.content.addView( paramsSeparator );
					}
				}

				// Drops the separator after the last tyre block, as is done for the wheel blocks.
				if ( paramsSeparator != null )
				{
					this.content.removeView( paramsSeparator );
				}
			}
			catch ( Exception e )
			{
				Log.e( "StudioDebug", "SearchByAutoWindow bad complect_tyres", e );
			}
		}
		catch ( Exception e )
		{
			// Reached, for example, when "data" is missing; removes any views added so far.
			this.content.removeAllViews();
		}
	}

	/**
	 * Returns null when the named array is missing (the lookup throws and ll stays null) or empty.
	 * Otherwise it returns a vertical layout with a heading and one icon-and-text row per item. An
	 * item lacking "c" or "v" ends the loop, and the rows built before it are still returned.
	 */
	private LinearLayout buildComplectLayout( JSONObject json, String name )
	{
		JSONArray complect;
		LinearLayout ll = null;

		try
		{
			complect = json.getJSONArray( name );
			if ( complect.length() > 0 )
			{
				ll = new LinearLayout( activity );
				ll.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
				ll.setOrientation( LinearLayout.VERTICAL );

				TextView tv_ = new TextView( activity );
				// name always comes from the complectNames loop, so this lookup finds a resource
				// id.
				tv_.setText( activity.getString( complectNames.get( name ) ) );
				tv_.setTextSize( TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize( R.dimen.default_font_size ) );
				tv_.setTextColor( Color.WHITE );
				tv_.setPadding( 0, horizontalMargin, 0, 0 );

				ll.addView( tv_ );

				Drawable d;
				for ( int i = 0; i < complect.length(); i++ )
				{
					JSONObject item = complect.getJSONObject( i );
					String complect_code = item.getString( "c" );
					String complect_value = item.getString( "v" );

					// Codes "top" and "bot" pick their own icons; any other code, including an
					// unknown one, gets the generic icon.
					if ( complect_code.equals( "top" ) )
					{
						d = ImageUtils.getDrawable( activity, R.drawable.complect_top );
					}
					else if ( complect_code.equals( "bot" ) )
					{
						d = ImageUtils.getDrawable( activity, R.drawable.complect_bot );
					}
					else
					{
						d = ImageUtils.getDrawable( activity, R.drawable.complect_all );
					}

					LinearLayout itemLayout = new LinearLayout( activity );
					itemLayout.setOrientation( LinearLayout.HORIZONTAL );
					itemLayout.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
					itemLayout.setPadding( 0, verticalMargin, 0, verticalMargin );

					ImageView iv = new ImageView( activity );
					iv.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
					ImageUtils.setBackground( iv, d );
					itemLayout.addView( iv );

					TextView tv = new TextView( new ContextThemeWrapper( activity, R.style.wheels_complect ) );
					tv.setPadding( verticalMargin, 0, 0, 0 );
					tv.setText( complect_value );
					itemLayout.addView( tv );

					ll.addView( itemLayout );
				}
			}
			else
			{
				ll = null;
			}
		}
		catch ( Exception e )
		{
		}

		return ll;
	}

	/**
	 * Sends action m.loadAutoInfo with the given podbor_id to DATA_URL. The response text goes to
	 * parseAutoInfo, which replaces autoInfo and redraws.
	 */
	public void loadAutoInfo( String podbor_id )
	{
		Map<String, String> params = new HashMap<>();
		params.put( "action", "m.loadAutoInfo" );
		params.put( "podbor_id", podbor_id );
		new HttpTask( MainActivity.DATA_URL, params, "POST", ( response ) -> {

			this.parseAutoInfo( response );

		} ).execute();

	}
}
