package brilavan.proyectos.contumovviascar.Funciones;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * Hace parpadear un texto con una animación de vista que se repite sin fin; quien lo llama la
 * detiene con clearAnimation().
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
