package app.panels;

import android.view.View;

import com.mireno.MainActivity;

import java.util.ArrayList;
import java.util.List;

import l3.a_2;
import x0.b_2;
import x0.c_2;

/**
 * Base for panels that animate a view out or in and call the registered listeners' onStart and
 * onEnd from the animation callbacks.
 */
public class BasePanel
{
	protected MainActivity activity;
	protected View view;

	/**
	 * Listener lists are created on first add and stay null until then, so every loop checks for
	 * null first.
	 */
	protected List<PanelListener> showListeners;
	protected List<PanelListener> hideListeners;

	public BasePanel ( MainActivity activity, View view )
	{
		this.activity = activity;
		this.view = view;
	}

	public void addHideListener( PanelListener listener )
	{
		if ( this.hideListeners == null )
		{
			this.hideListeners = new ArrayList<PanelListener>();
		}

		this.hideListeners.add( listener );
	}

	public void addShowListener( PanelListener listener )
	{
		if ( this.showListeners == null )
		{
			this.showListeners = new ArrayList<PanelListener>();
		}

		this.showListeners.add( listener );
	}

	public void hide()
	{
		// The view goes GONE in callback a, before hide listeners get onStart, and again in b;
		// onEnd runs only from c.
		c_2.c( b_2.FadeOut )
				.h( 700 )
				.g( 0 )
				.j( new a_2.a_3()
				{
					@Override
					public void a( a_2 animator )
					{
						BasePanel.this.view.setVisibility( View.GONE );

						if ( hideListeners != null )
						{
							for ( PanelListener l : hideListeners )
							{
								l.onStart();
							}
						}
					}

					@Override
					public void b( a_2 animator )
					{
						BasePanel.this.view.setVisibility( View.GONE );
					}

					@Override
					public void e( a_2 animator )
					{
					}

					@Override
					public void c( a_2 animator )
					{
						if ( hideListeners != null )
						{
							for ( PanelListener l : hideListeners )
							{
								l.onEnd();
							}
						}
					}
				} )
				.i( view );
	}

	public void show2()
	{
		// The view becomes VISIBLE only in callbacks e and c; onEnd runs after it is visible.
		// Subclasses overriding this or hide skip the listeners.
		c_2.c( b_2.FadeIn )
				.h( 700 )
				.g( 0 )
				.j( new a_2.a_3()
				{
					@Override
					public void a( a_2 animator )
					{
						if ( showListeners != null )
						{
							for ( PanelListener l : showListeners )
							{
								l.onStart();
							}
						}
					}

					@Override
					public void b( a_2 animator )
					{
					}

					@Override
					public void e( a_2 animator )
					{
						BasePanel.this.view.setVisibility( View.VISIBLE );
					}

					@Override
					public void c( a_2 animator )
					{
						BasePanel.this.view.setVisibility( View.VISIBLE );

						if ( showListeners != null )
						{
							for ( PanelListener l : showListeners )
							{
								l.onEnd();
							}
						}
					}
				} )
				.i( view );
	}

	public interface PanelListener
	{
		void onStart();

		void onEnd();
	}
}
