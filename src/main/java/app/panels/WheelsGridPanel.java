package app.panels;

import android.view.View;
import android.widget.GridView;

import com.mireno.MainActivity;
import com.mireno.R;

import l3.a_2;
import x0.b_2;
import x0.c_2;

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

	private void onHideClicked( MainActivity activity, View v )
	{
		// Hiding is ignored while the activity reports blockers.
		if ( activity.hasBlockers() )
		{
			return;
		}

		this.hide();
	}

	@Override
	public void hide()
	{
		// Overrides the base hide without calling hide listeners; the view goes GONE in callbacks
		// a and b.
		c_2.c( b_2.SlideOutLeft )
				.h( 700 )
				.g( 0 )
				.j( new a_2.a_3()
				{
					@Override
					public void a( a_2 animator )
					{
						WheelsGridPanel.this.view.setVisibility( View.GONE );
					}

					@Override
					public void b( a_2 animator )
					{
						WheelsGridPanel.this.view.setVisibility( View.GONE );
					}

					@Override
					public void e( a_2 animator )
					{
					}

					@Override
					public void c( a_2 animator )
					{
					}
				} )
				.i( view );

		// Hiding the grid also hides the filter panel and returns the footer to wheels mode.
		activity.getFenlaZa()
				.getFilterPanel()
				.hide();

		activity.scheduleFooterMode( MainActivity.FooterMode.WHEELS );
	}

	@Override
	public void show2()
	{
		// Shows without calling show listeners; the view becomes VISIBLE in callbacks e and c.
		c_2.c( b_2.SlideInLeft )
				.h( 700 )
				.g( 0 )
				.j( new a_2.a_3()
				{
					@Override
					public void a( a_2 animator )
					{
					}

					@Override
					public void b( a_2 animator )
					{
					}

					@Override
					public void e( a_2 animator )
					{
						WheelsGridPanel.this.view.setVisibility( View.VISIBLE );
					}

					@Override
					public void c( a_2 animator )
					{
						WheelsGridPanel.this.view.setVisibility( View.VISIBLE );
					}
				} )
				.i( view );

		// Showing the grid also moves to the wheel parameters step and the double-button footer.
		activity.showWheelParamsStep();

		activity.scheduleFooterMode( MainActivity.FooterMode.DOUBLE_BTNS );
	}

	public GridView getWheelsGrid()
	{
		return this.wheelsGrid;
	}
}
