package com.ixbelia.soundbox.bind;

import android.content.Context;

/**
 * 配网工具抽象基类<br>
 * 目前实现者 {@link DirectConfigUtils} {@link SoundConfigUtils} {@link SmartLinkUtils}
 */

public abstract class BaseConfigUtils {
	abstract public void initNetConfig(Context context, NetConfigUtils netConfigUtils);

	/**
	 * @param ssid
	 * @param pw
	 * @return 配置工具是否启动成功
	 */
	abstract public boolean startNetConfig(String ssid, String pw);

	/**
	 * NetConfigUtils calls release() from its own release(), at most once per instance.
	 */
	abstract public void notifyConfigResult();

	abstract public void release();
}
