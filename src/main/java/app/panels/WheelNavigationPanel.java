/*
 * Previous and next buttons step the wheel selection held by getFenlaZa, then restyle both
 * buttons. Each button gets the disabled shape when the selection is at its end and the normal
 * shape otherwise. setTitle updates the wheel title text.
 */
package app.panels;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mireno.MainActivity;
import com.mireno.R;

import app.utils.ImageUtils;

public class WheelNavigationPanel extends BasePanel
{
	private TextView titleView;
	private View prevButton;
	private View nextButton;

	public WheelNavigationPanel ( MainActivity activity, View view )
	{
		super( activity, view );

		titleView = (TextView) view.findViewById( R.id.wheelTitle );
		prevButton = view.findViewById( R.id.prevWheelBtn );
		nextButton = view.findViewById( R.id.nextWheelBtn );

		prevButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				previousWheel();
			}
		} );

		nextButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				nextWheel();
			}
		} );
	}

	/**
	 * Only the backgrounds change and both click listeners stay attached, so a tap at either end
	 * still calls selectPrevious or selectNext.
	 */
	public void updateNavButtons()
	{
		// выбираем отображение кнопок выбора дисков
		if ( activity.getFenlaZa().isFirstSelected() )
		{
			Drawable shapeDisabled = ContextCompat.getDrawable( activity, R.drawable.z_shape_btn_disabled );
			ImageUtils.setDrawableBackground( shapeDisabled, prevButton );
		}
		else
		{
			Drawable shape = ContextCompat.getDrawable( activity, R.drawable.z_shape_btn );
			ImageUtils.setDrawableBackground( shape, prevButton );
		}

		if ( activity.getFenlaZa().isLastSelected() )
		{
			Drawable shapeDisabled = ContextCompat.getDrawable( activity, R.drawable.z_shape_btn_disabled );
			ImageUtils.setDrawableBackground( shapeDisabled, nextButton );
		}
		else
		{
			Drawable shape = ContextCompat.getDrawable( activity, R.drawable.z_shape_btn );
			ImageUtils.setDrawableBackground( shape, nextButton );
		}
	}

	public void setTitle( String title )
	{
		this.titleView.setText( title );
	}

	/**
	 * The selection moves first so the restyle sees the new position; previousWheel follows the
	 * same order.
	 */
	public void nextWheel()
	{
		activity.getFenlaZa()
				.selectNext();

		this.updateNavButtons();
	}

	public void previousWheel()
	{
		activity.getFenlaZa()
				.selectPrevious();

		this.updateNavButtons();
	}
}
