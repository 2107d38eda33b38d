/*
 * Runs an HTTP/1.1 server inside an Android service. onCreate builds the response processor, opens
 * a listening socket on a port the system picks and starts one accept thread. That thread hands
 * each accepted socket to a cached thread pool, where serve answers requests until the connection
 * ends. Handlers are added and removed through the binder at any time, in the one handlerMapper
 * that every connection thread reads, so a change applies from the next request. onDestroy closes
 * the listening socket, which ends the accept loop, and then shuts the pool down.
 */
package com.lanvitia.httpserver;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

/**
 * A small HTTP/1.1 server on a free port of every interface, so that speakers on the LAN can fetch the phone's
 * media. Requests go to the handler registered for the matching pattern ("*" matches every path); one thread per
 * connection. Bound, its binder is the HttpServerService.
 */
public class HttpServerServiceImpl extends Service
{
	private static final String TAG = "HttpServerServiceImpl";
	/**
	 * Read timeout set on each accepted socket. A client that stays silent for 60 s makes the
	 * blocked read throw, and serve then logs it and shuts the connection.
	 */
	private static final int SOCKET_TIMEOUT = 60 * 1000;

	/**
	 * Shared by the binder, which writes patterns into it, and by every connection thread, which
	 * looks up a handler in it for each request.
	 */
	private final UriHttpRequestHandlerMapper handlerMapper = new UriHttpRequestHandlerMapper();
	private final HttpServerBinder binder = new HttpServerBinder();
	private HttpService httpService;
	private ServerSocket serverSocket;
	private ExecutorService connectionThreads;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The interceptors fill in the Date, Server, content length or chunking, and Connection
		// headers of each response. The last one decides whether the connection stays open for
		// another request.
		httpService = new HttpService(HttpProcessorBuilder.create()
				.add(new ResponseDate())
				.add(new ResponseServer("Android-HttpServer/1.0"))
				.add(new ResponseContent())
				.add(new ResponseConnControl())
				.build(), handlerMapper);
		connectionThreads = Executors.newCachedThreadPool();
		try
		{
			// Port 0 lets the system pick a free port, bound on every interface, so the port is
			// new each time the service is created and callers must ask for it after binding.
			serverSocket = new ServerSocket(0);
		}
		catch (IOException e)
		{
			Log.e(TAG, "can't open the server socket", e);
			// Without a socket, no accept thread starts and onDestroy skips the close; only the
			// pool is shut down.
			return;
		}
		Log.d(TAG, "listening on port " + serverSocket.getLocalPort());
		// accept blocks, so it runs on its own thread rather than on the thread that called
		// onCreate.
		new Thread("HttpServer-accept")
		{
			@Override
			public void run()
			{
				acceptConnections(serverSocket);
			}
		}.start();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			if (serverSocket != null)
			{
				// Closing makes the blocked accept throw and turns isClosed true, which ends
				// acceptConnections.
				serverSocket.close();
			}
		}
		catch (IOException e)
		{
			Log.d(TAG, "closing the server socket: " + e.getMessage());
		}
		// shutdownNow interrupts the connection threads, and serve stops at its next check between
		// requests. A thread blocked in a read waits until the client sends, closes, or the 60 s
		// timeout ends the read.
		connectionThreads.shutdownNow();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	private void acceptConnections(ServerSocket server)
	{
		// A failed accept on a socket that is still open is logged and the loop tries again; only
		// closing the socket ends the loop.
		while (!server.isClosed())
		{
			try
			{
				final Socket socket = server.accept();
				socket.setSoTimeout(SOCKET_TIMEOUT);
				connectionThreads.execute(new Runnable()
				{
					@Override
					public void run()
					{
						serve(socket);
					}
				});
			}
			catch (IOException e)
			{
				// accept ends with an exception once onDestroy closes the socket
				Log.d(TAG, "accept ended: " + e.getMessage());
			}
			catch (RuntimeException e)
			{
				// the thread pool refuses work after onDestroy
				Log.d(TAG, "connection not served: " + e.getMessage());
			}
		}
	}

	private void serve(Socket socket)
	{
		DefaultBHttpServerConnection connection = new DefaultBHttpServerConnection(8 * 1024);
		try
		{
			// bind attaches the accepted socket. ConnectionClosedException is a kind of
			// IOException, and it is caught before IOException so that an ordinary close by the
			// client is not logged.
			connection.bind(socket);
			// One context serves the whole connection and is reused by every request on it. The
			// loop stops once the response processing closes the connection, or between requests
			// once the thread has been interrupted.
			HttpContext context = new BasicHttpContext();
			while (!Thread.interrupted() && connection.isOpen())
			{
				httpService.handleRequest(connection, context);
			}
		}
		catch (ConnectionClosedException e)
		{
			// the client closed the connection
		}
		catch (IOException e)
		{
			Log.d(TAG, "connection I/O: " + e.getMessage());
		}
		catch (HttpException e)
		{
			Log.d(TAG, "HTTP protocol error: " + e.getMessage());
		}
		finally
		{
			try
			{
				// shutdown closes the socket at once, however the loop ended.
				connection.shutdown();
			}
			catch (IOException e)
			{
				Log.d(TAG, "closing a connection: " + e.getMessage());
			}
		}
	}

	public class HttpServerBinder extends Binder implements HttpServerService
	{
		@Override
		public void addHandler(String pattern, HttpRequestHandler handler)
		{
			handlerMapper.register(pattern, handler);
		}

		@Override
		public void removeHandler(String pattern)
		{
			handlerMapper.unregister(pattern);
		}

		/**
		 * -1 when the server socket could not be opened.
		 */
		@Override
		public int getLocalPort()
		{
			return serverSocket == null ? -1 : serverSocket.getLocalPort();
		}
	}
}
