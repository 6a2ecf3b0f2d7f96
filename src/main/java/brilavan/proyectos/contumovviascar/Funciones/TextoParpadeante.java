package brilavan.proyectos.contumovviascar.Funciones;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * Makes a text blink with a view animation that repeats without end; the caller stops it with
 * clearAnimation().
 */
public class TextoParpadeante {

	public TextoParpadeante(Context contexto, TextView texto)
	{
		Animation parpadeo = new AlphaAnimation(1.0f, 0.1f);
		parpadeo.setDuration(500);
		parpadeo.setRepeatMode(Animation.REVERSE);
		parpadeo.setRepeatCount(Animation.INFINITE);
		texto.startAnimation(parpadeo);
	}
}
