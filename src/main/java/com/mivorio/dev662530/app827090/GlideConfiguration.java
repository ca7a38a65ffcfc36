package com.mivorio.dev662530.app827090;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a
{
	@Override
	public void a(final f_2 builder)
	{
		// PREFER_ARGB_8888 favours full-colour bitmaps over smaller formats.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
