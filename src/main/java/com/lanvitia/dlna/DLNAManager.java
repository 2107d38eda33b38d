/*
 * Keeps one shared list of media renderer devices reported by a DLNADiscover and tells registered
 * listeners each time that list changes. init stores the context and starts discovery, and the
 * discoverer then calls onDeviceAdded and onDeviceRemoved. Those keep only MediaRenderer devices,
 * at most one per UDN identifier string. exit stops and drops the discoverer, so a later init
 * starts a new one, and helpers find a listed device by the IP read from its base URL or its
 * identity text.
 */
package com.lanvitia.dlna;

import android.content.Context;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;

public class DLNAManager implements DLNADiscover.OnDeviceChangeListener
{
	private Context mContext = null;
	/**
	 * Created lazily by getInstance, so all callers share this one object and its lists.
	 */
	private static DLNAManager mInstance = null;
	private DLNADiscover mDiscover = null;
	
	/**
	 * registerListener keeps this free of duplicates, and listeners are notified in the order they
	 * were added.
	 */
	private List<OnDLNAListener> mListeners = new ArrayList<OnDLNAListener>();
	private List<Device> mDeviceList = new ArrayList<Device>();
	
	/**
	 * Compared only with the type name of a device type, so a MediaRenderer of any version passes
	 * filterDevice.
	 */
	public static final String TYPE_DMR = "MediaRenderer";
	
	private DLNAManager()
	{
		
	}
	
	public static DLNAManager getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new DLNAManager();
		}
		
		return mInstance;
	}
	
	public void registerListener(OnDLNAListener listener)
	{
		if (!mListeners.contains(listener))
		{
			mListeners.add(listener);
		}
	}
	
	public void removeListener(OnDLNAListener listener)
	{
		if (mListeners.contains(listener))
		{
			mListeners.remove(listener);
		}
	}
	
	/**
	 * 初始化，并开始搜索设备。
	 * 
	 * @param ctx 应用的Context
	 */
	public void init(Context ctx)
	{
		mContext = ctx;
		
		// A second init before exit replaces mContext but keeps the running discoverer, because
		// startSearch only creates one when none exists.
		startSearch();
	}
	
	public void exit()
	{
		stopSearch();
	}
	
	public Context getContext()
	{
		return mContext;
	}
	
	public AndroidUpnpService getUpnpService()
	{
		// Null before init and after exit.
		return mDiscover == null ? null : mDiscover.getUpnpService();
	}
	
	/**
	 * 获取当前搜索到的设备列表
	 * 
	 * @return 返回设备列表
	 */
	public List<Device> getDeviceList()
	{
		// Returns the list this class adds to and removes from, not a copy, so callers see later
		// changes.
		return mDeviceList;
	}
	
	public void clearDeviceList()
	{
		// Listeners are not notified of this clearing.
		mDeviceList.clear();
		
		if (mDiscover != null)
		{
			mDiscover.clearDeviceList();
		}
	}
	
	/**
	 * 从一个DLNA设备对象中，获取此设备的IP地址。<p>
	 * 标准方法获取不到时，会尝试一些非标准的方法。
	 * 
	 * @param input_device 输入设备对象。
	 * @return 输出设备IP，获取不到应该会返回null。
	 */
	public static String getDeviceIPAddr(Device input_device)
	{
		String ip_addr = null;
		
		if (input_device != null)
		{
			// 首先按标准方法获取，如果获取不到使用下面的办法继续尝试
			if (input_device.getDetails() != null
				&& input_device.getDetails().getBaseURL() != null)
			{
				ip_addr = input_device.getDetails().getBaseURL().getHost();
			}
			
			// 如果还是获取不到，从Identity找，方法略非标准。
			if (ip_addr == null)
			{
				try
				{
				    String tmpStr = input_device.getIdentity().toString();
				    
				    if (tmpStr.contains("Descriptor"))
				    {
						tmpStr = tmpStr.substring(tmpStr.indexOf("Descriptor"));
						tmpStr = tmpStr.substring(tmpStr.indexOf("http://")).trim();
						
						if (tmpStr.contains(" "))
						{
							// Keeps only the URL token when more identity text follows it.
							tmpStr = tmpStr.substring(0, tmpStr.indexOf(" "));
						}
						
						// 解析URL。
						URL tmpURL = new URL(tmpStr);
						
						ip_addr = tmpURL.getHost();
				    }
				}
				catch (Exception ex)
				{
					
				}
			}
		}
		
		return ip_addr;
	}
	
	public Device getDeviceByServerIp(String serverIp)
	{
		Device device = null;
		
		for (Device dev : mDeviceList)
		{
			// The IP is recomputed for each listed device on every call, and the first match wins;
			// a null serverIp never matches.
			String ip = DLNAManager.getDeviceIPAddr(dev);
			
			if (ip != null && ip.equals(serverIp))
			{
				device = dev;
				
				break;
			}
		}
		
		return device;
	}
	
	private void startSearch()
	{
		if (mDiscover == null)
		{
			mDiscover = new DLNADiscover(mContext);
			mDiscover.setOnDeviceChangeListener(this);
			mDiscover.start();
		}
	}
	
	private void stopSearch()
	{
		if (mDiscover != null)
		{
			mDiscover.stop();
			// Clearing the reference lets a later init create a new discoverer.
			mDiscover = null;
		}
	}
	
	private void notifyDeviceListChanged()
	{
		for (OnDLNAListener listener : mListeners)
		{
			// The callback carries no data, so the new contents have to be read through
			// getDeviceList.
			listener.onDeviceListChanged();
		}
	}
	
	private boolean filterDevice(Device device)
	{
		boolean matches = false;
		
		if (device != null)
		{
			String devType = device.getType().getType();
			if (TYPE_DMR.equals(devType))
			{
				matches = true;
			}
		}
		
		return matches;
	}
	
	private Device findDevice(String uuid)
	{
		Device result = null;
		
		for (Device device : mDeviceList)
		{
			// Matches on the UDN identifier string rather than object identity, so a different
			// Device object with the same UDN counts as present.
			String id = device.getIdentity().getUdn().getIdentifierString();
			if (id.equals(uuid))
			{
				result = device;
				break;
			}
		}
		
		return result;
	}
	
	@Override
	public void onDeviceAdded(Device device)
	{
		if (filterDevice(device))
		{
			// A device reported twice (discovery started, then added) is kept once.
			if (findDevice(device.getIdentity().getUdn().getIdentifierString()) == null)
			{
				mDeviceList.add(device);
				notifyDeviceListChanged();
			}
		}
	}
	
	@Override
	public void onDeviceRemoved(Device device)
	{
		if (filterDevice(device))
		{
			String uuid = device.getIdentity().getUdn().getIdentifierString();
			// Removes the stored instance found by UDN, because the reported object need not be
			// the same instance as the one in the list.
			Device existDev = findDevice(uuid);
			if (existDev != null)
			{
				mDeviceList.remove(existDev);
				notifyDeviceListChanged();
			}
		}
	}
	
	public interface OnDLNAListener
	{
		void onDeviceListChanged();
	}
}
