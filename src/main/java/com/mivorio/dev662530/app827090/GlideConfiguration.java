/*
 * A Glide module that only sets bitmap decoding to prefer ARGB_8888, full 32-bit colour with
 * alpha; it adds no components.
 */
package com.mivorio.dev662530.app827090;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
	@Override
	public void applyOptions(final Context context, final GlideBuilder builder)
	{
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(final Context context, final Glide glide)
	{
	}
}
