/*
 * Panel holding the wheels grid, which slides in and out from the left instead of using the base
 * fade. Showing also moves the activity to the wheel parameters step with the DOUBLE_BTNS footer.
 * Hiding also hides the filter panel and schedules the WHEELS footer. Its hide button does nothing
 * while the activity reports blockers.
 */
package app.panels;

import android.view.View;
import android.widget.GridView;

import com.mireno.MainActivity;
import com.mireno.R;

import com.nineoldandroids.animation.Animator;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class WheelsGridPanel extends BasePanel
{

	GridView wheelsGrid;

	public WheelsGridPanel ( MainActivity activity, View view )
	{
		super( activity, view );

		wheelsGrid = (GridView) view.findViewById( R.id.gridWheelsView );

		view.findViewById( R.id.hideWheelsCollectionBtn )
				.setOnClickListener( ( v ) -> onHideClicked( activity, v ) );
	}

	/**
	 * While hasBlockers is true the tap is ignored and the panel stays open.
	 */
	private void onHideClicked( MainActivity activity, View v )
	{
		if ( activity.hasBlockers() )
		{
			return;
		}

		this.hide();
	}

	@Override
	public void hide()
	{
		// Overrides the base hide without calling hide listeners; the view goes GONE when the
		// animation ends or is cancelled.
		YoYo.with( Techniques.SlideOutLeft )
				.duration( 700 )
				.delay( 0 )
				.withListener( new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationEnd( Animator animator )
					{
						WheelsGridPanel.this.view.setVisibility( View.GONE );
					}

					@Override
					public void onAnimationCancel( Animator animator )
					{
						WheelsGridPanel.this.view.setVisibility( View.GONE );
					}

					@Override
					public void onAnimationRepeat( Animator animator )
					{
					}

					@Override
					public void onAnimationStart( Animator animator )
					{
					}
				} )
				.playOn( view );

		// These calls run right after the slide starts, not when it ends, so the filter panel and
		// footer change while the grid is still sliding out.
		activity.getFenlaZa()
				.getFilterPanel()
				.hide();

		activity.scheduleFooterMode( MainActivity.FooterMode.WHEELS );
	}

	@Override
	public void show()
	{
		// Shows without calling show listeners; the view becomes VISIBLE on animation start and
		// repeat.
		YoYo.with( Techniques.SlideInLeft )
				.duration( 700 )
				.delay( 0 )
				.withListener( new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationEnd( Animator animator )
					{
					}

					@Override
					public void onAnimationCancel( Animator animator )
					{
					}

					@Override
					public void onAnimationRepeat( Animator animator )
					{
						WheelsGridPanel.this.view.setVisibility( View.VISIBLE );
					}

					@Override
					public void onAnimationStart( Animator animator )
					{
						WheelsGridPanel.this.view.setVisibility( View.VISIBLE );
					}
				} )
				.playOn( view );

		// Likewise runs as soon as the slide-in is started, before it finishes.
		activity.showWheelParamsStep();

		activity.scheduleFooterMode( MainActivity.FooterMode.DOUBLE_BTNS );
	}

	/**
	 * Returns the grid found once in the constructor.
	 */
	public GridView getWheelsGrid()
	{
		return this.wheelsGrid;
	}
}
