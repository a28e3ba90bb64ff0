/*
 * Base for the app's panels: it keeps the activity and the panel's root view, and plays 700 ms
 * fade-in and fade-out animations on that view through YoYo. Show and hide listeners are kept in
 * two lists, each created on its first add. The animation callbacks call these listeners and also
 * set the view's visibility.
 */
package app.panels;

import android.view.View;

import com.mireno.MainActivity;

import java.util.ArrayList;
import java.util.List;

import com.nineoldandroids.animation.Animator;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class BasePanel
{
	/**
	 * Root view that every animation plays on and whose visibility the callbacks switch.
	 */
	protected MainActivity activity;
	protected View view;

	/**
	 * Both lists stay null until their first add, which is why every loop checks for null.
	 */
	protected List<PanelListener> showListeners;
	protected List<PanelListener> hideListeners;

	public BasePanel ( MainActivity activity, View view )
	{
		this.activity = activity;
		this.view = view;
	}

	/**
	 * Listeners are called in the order added, and adding the same one twice calls it twice. This
	 * class offers no way to remove one.
	 */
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
		// The view goes GONE when the animation ends, before hide listeners get onStart, and
		// again on cancel; onEnd runs only from the animation start.
		YoYo.with( Techniques.FadeOut )
				.duration( 700 )
				.delay( 0 )
				.withListener( new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationEnd( Animator animator )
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
					public void onAnimationCancel( Animator animator )
					{
						// On cancel the view is hidden, but no hide listener is called.
						BasePanel.this.view.setVisibility( View.GONE );
					}

					@Override
					public void onAnimationRepeat( Animator animator )
					{
					}

					@Override
					public void onAnimationStart( Animator animator )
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
				.playOn( view );
	}

	public void show()
	{
		// The view becomes VISIBLE only on animation start and repeat; onEnd runs after it is
		// visible. Subclasses overriding this or hide skip the listeners.
		YoYo.with( Techniques.FadeIn )
				.duration( 700 )
				.delay( 0 )
				.withListener( new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationEnd( Animator animator )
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
					public void onAnimationCancel( Animator animator )
					{
					}

					@Override
					public void onAnimationRepeat( Animator animator )
					{
						BasePanel.this.view.setVisibility( View.VISIBLE );
					}

					@Override
					public void onAnimationStart( Animator animator )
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
				.playOn( view );
	}

	/**
	 * In each base animation, onEnd is called when the animation begins and onStart when it
	 * finishes, so onEnd always comes first.
	 */
	public interface PanelListener
	{
		void onStart();

		void onEnd();
	}
}
