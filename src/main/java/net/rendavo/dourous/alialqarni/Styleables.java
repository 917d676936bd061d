package net.rendavo.dourous.alialqarni;

/** The styleable of the ScrimInsets layouts: index 0 is R.attr.insetForeground. */
final class Styleables
{
	private Styleables()
	{
	}

	static final class styleable
	{
		/**
		 * Keep the order: insetForeground is read back by its index here, 0.
		 */
		static final int[] ScrimInsetsFrameLayout = { R.attr.insetForeground };

		private styleable()
		{
		}
	}
}
