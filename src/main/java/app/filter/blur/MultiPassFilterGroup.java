/*
 * Builds a four-filter chain of blur, sharpen, colour and opacity, and renders it by ping-ponging
 * between two offscreen framebuffer textures. onOutputSizeChanged resizes every filter and
 * allocates both framebuffers, and onDraw does nothing until they exist. Each pass reads the
 * texture written by the pass before and draws into the other framebuffer. The last pass writes to
 * outputFramebuffer. The shared intensity value drives both the sharpen amount and the final
 * opacity.
 */
package app.filter.blur;

import android.annotation.SuppressLint;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Resembles a filter that consists of multiple filters applied after each
 * other.
 */
public class MultiPassFilterGroup extends FilterGroup {
	/**
	 * These fields are static, so every new group replaces the filters the previous group created.
	 */
	private static BrighterBlurFilter blurFilter;
	private static SharpenFilter sharpenFilter;
	private static ColorFilter2 colorFilter;
	private static OpacityFilter opacityFilter;
	/**
	 * 0 means the default framebuffer, which is the surface itself.
	 */
	protected int outputFramebuffer = 0;
	
	public MultiPassFilterGroup(int width, int height) {
		super(createFilters(width, height));
	}


	/**
	 * The blur size scales with width against a 1080-pixel reference: width 1080 gives 2.0 and
	 * width 720 gives 1.333. The list grows past its initial capacity of 1 as filters are added.
	 */
	private static List<ShaderFilter> createFilters(int width, int height) {
		List<ShaderFilter> list = new ArrayList<ShaderFilter>(1);
		float blurSize = 2.0f * ((float) width/1080.0f);
		blurFilter = new BrighterBlurFilter(blurSize, width, height);
		sharpenFilter = new SharpenFilter(true);
		colorFilter = new ColorFilter2(1.0f);
		opacityFilter = new OpacityFilter(true);
		
		list.add(blurFilter);
		list.add(sharpenFilter);
		list.add(colorFilter);
		list.add(opacityFilter);
		return list;
	}
	
	@Override
	public void onOutputSizeChanged(final int width, final int height) {
		 outputWidth = width;
		 outputHeight = height;
		 // 清除所有framebuffer对象 （2个）
		 if (framebuffers != null) {
			 destroyFramebuffers();
		 }
		 
		//每次输出大小改变后，调整所有过滤器。
		 int size = filters.size();
		 // Each filter is told the new size before the textures below are allocated at that same
		 // size.
		 for (int i = 0; i < size; i++) {
			 filters.get(i).onOutputSizeChanged(width, height);
		 }
		 
		// 新建2个FBO
		 size = mergedFilters.size();
		 if (mergedFilters != null && mergedFilters.size() > 0) {
			 // framebuffers用于离线渲染
			 framebuffers = new int[2];
			 textures = new int[2];
			 // Each texture is allocated with null data, so it has width x height RGBA storage but
			 // no contents until a pass draws into it. The texture and framebuffer are unbound at
			 // the end of each loop, so later draws go to the default framebuffer.
			 for (int i = 0; i < 2; i++) {
				 // 每次生成1个framebuffer
				 GLES20.glGenFramebuffers(1, framebuffers, i);
				 // 获得一个纹理对象ID
				 GLES20.glGenTextures(1, textures, i);
				 // 将纹理与2D图像进行绑定
				 GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
				 // 绑定图像数据
				 GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width,
						 height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
				 // 线性过滤
				 GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
						 GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
				 GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
						 GLES20.GL_LINEAR);
				 // 边缘截取
				 GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
						 GLES20.GL_CLAMP_TO_EDGE);
				 GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
						 GLES20.GL_CLAMP_TO_EDGE);
				 // 绑定FBO对象到OpenGLES图形管道。
				 GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[i]);
				 // 将2D静态图像绑定到FBO
				 GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
						 GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textures[i], 0);
				 
				 GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
				 GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			 }
		 }
	}
	@SuppressLint("WrongCall")
	@Override
	public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, boolean mTag) {
		// 执行待处理的绘制任务
		runPendingOnDrawTasks();
		
		// 未初始化或不存在FrameBuffer则直接返回
		if (!isInitialized() || framebuffers == null || textures == null ||
				mergedFilters == null) {
			// Pending tasks have already run, so queued changes still apply to a frame that is
			// skipped here.
			return;
		}
		
		//渲染多个Pass
		
		// 模糊
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
		GLES20.glClearColor(0.0f, 0, 0.0f, 0.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		// The first pass reads the caller's camera texture and writes textures[0] through
		// framebuffers[0].
		mergedFilters.get(0).onDraw(textureId, vertexBuffer, glTextureBuffer, mTag);
		
		// 锐化
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[1]);
		GLES20.glClearColor(0.0f, 0, 0.0f, 0.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		SharpenFilter sharpFilter = (SharpenFilter) mergedFilters.get(1);
		sharpFilter.setSharpness(intensity);
		// Reads textures[0] and writes textures[1], so no pass samples the texture it is rendering
		// into.
		sharpFilter.onDraw(textures[0], vertexBuffer, flippedTextureBuffer, mTag);
		
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
		GLES20.glClearColor(0.0f, 0, 0.0f, 0.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		// Reads textures[1] back into framebuffers[0], continuing the ping-pong.
		mergedFilters.get(2).onDraw(textures[1], vertexBuffer, glTextureBuffer, mTag);
		
		
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[1]);
		GLES20.glClearColor(0.0f, 0, 0.0f, 0.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		// Reads textures[0] into framebuffers[1], leaving the latest result in textures[1] for the
		// output pass.
		mergedFilters.get(3).onDraw(textures[0], vertexBuffer, glTextureBuffer, mTag);
		
		// Opacity as output filter
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outputFramebuffer);
		GLES20.glClearColor(0.0f, 0, 0.0f, 0.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		OpacityFilter opacityFilter = (OpacityFilter) mergedFilters.get(4);
		opacityFilter.setOpacity(intensity);
		// When drawing to the screen, the caller's textureBuffer is used and the rotation is set
		// to NORMAL with the last flag true. An offscreen target gets flippedTextureBuffer
		// instead.
		if (outputFramebuffer == 0) {
			opacityFilter.setRotation(Rotation.NORMAL, false, true);
			opacityFilter.onDraw(textures[1], vertexBuffer, textureBuffer, mTag);
		}
		else
			opacityFilter.onDraw(textures[1], vertexBuffer, flippedTextureBuffer, mTag);
	}
}
