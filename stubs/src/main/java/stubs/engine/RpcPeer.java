/*
 * Part of the stand-in for the engine server (an outside product): the accepting end of one
 * binary connection, control or message, spoken with the project's own com.raldemex.transport.rpc
 * codec. The project's Connection classes only dial out, so this is the engine's side of them.
 */
package stubs.engine;

import com.raldemex.transport.rpc.InputStream;
import com.raldemex.transport.rpc.OutputStream;
import com.raldemex.transport.rpc.Request;
import com.raldemex.transport.rpc.Response;
import com.raldemex.transport.rpc.ResponseException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * One accepted connection: reads RPC frames (UInt32 length, UInt16 kind, UInt64 id, payload),
 * answers requests through a handler, sends requests of its own and, after a switch, reads and
 * writes message frames.
 */
class RpcPeer
{
	/** Answers the requests that arrive. */
	interface RequestHandler
	{
		/**
		 * @return the reply; null to send none (the connection is being closed)
		 * @throws ResponseException to send an exception frame
		 */
		Response handle(RpcPeer peer, Request request) throws ResponseException, IOException;
	}

	private static final int KIND_REQUEST = 0, KIND_RESPONSE = 1, KIND_EXCEPTION = 2, KIND_SWITCH = 3;
	private static final long CALL_TIMEOUT_MILLIS = 30000;

	final Socket socket;
	final InputStream in;
	private final java.io.OutputStream out;
	private long nextId = 0;
	private final Map<Long, CompletableFuture<Response>> pending = new HashMap<>();
	private volatile boolean closed = false;
	/** Run once after the reply to the current request has been written (e.g. to send a switch). */
	AfterReply afterReply = null;

	interface AfterReply
	{
		void run() throws IOException;
	}

	RpcPeer(Socket socket) throws IOException
	{
		this.socket = socket;
		this.in = new InputStream(new BufferedInputStream(socket.getInputStream()));
		this.out = new BufferedOutputStream(socket.getOutputStream());
	}

	/**
	 * Reads frames until the peer switches to messages (returns true) or the connection ends
	 * (returns false).
	 */
	boolean readRpc(RequestHandler handler) throws IOException
	{
		try {
			while (!closed) {
				long length = in.getUInt32();
				if (length < 10 || length > com.raldemex.transport.rpc.Connection.MaximumMessageSizeInBytes) {
					throw new IOException("Invalid frame length " + length);
				}
				int kind = in.getUInt16();
				long id = in.getUInt64();
				switch (kind) {
				case KIND_REQUEST:
					Request request = Request.ReadRequest(in);
					Response response;
					try {
						response = handler.handle(this, request);
					} catch (ResponseException e) {
						writeFrame(ResponseException.ConvertResponseExceptionToByteArray(id, e));
						break;
					}
					if (response != null) {
						writeFrame(Response.ConvertResponseToByteArray(id, response));
					}
					if (afterReply != null) {
						AfterReply a = afterReply;
						afterReply = null;
						a.run();
					}
					break;
				case KIND_RESPONSE:
					complete(id, Response.ReadResponse(in), null);
					break;
				case KIND_EXCEPTION:
					complete(id, null, ResponseException.ReadResponseException(in));
					break;
				case KIND_SWITCH:
					return true;
				default:
					throw new IOException("Unknown frame kind " + kind);
				}
			}
			return false;
		} catch (IOException e) {
			if (closed) return false;
			throw e;
		}
	}

	private void complete(long id, Response response, ResponseException error)
	{
		CompletableFuture<Response> f;
		synchronized (pending) {
			f = pending.remove(id);
		}
		if (f == null) return; // a reply nobody waits for
		if (error != null) f.completeExceptionally(error);
		else f.complete(response);
	}

	/**
	 * Sends a request and, if wait is set, waits for its reply.
	 *
	 * @return the reply, or null when not waiting
	 */
	Response call(Request request, boolean wait) throws IOException
	{
		CompletableFuture<Response> f = new CompletableFuture<>();
		long id;
		synchronized (pending) {
			id = nextId++;
			if (wait) pending.put(id, f);
		}
		writeFrame(Request.ConvertRequestToByteArray(id, request));
		if (!wait) return null;
		try {
			return f.get(CALL_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			synchronized (pending) {
				pending.remove(id);
			}
			throw new IOException(request.getName() + " failed: " + e, e);
		}
	}

	/** Writes the 4-byte length and the frame. */
	void writeFrame(byte[] frame) throws IOException
	{
		synchronized (out) {
			OutputStream o = new OutputStream(out);
			o.putUInt32(frame.length);
			o.putBytes(frame);
			o.flush();
		}
	}

	/** The switch frame: length 10, kind 3, id 0. */
	void sendSwitch() throws IOException
	{
		synchronized (out) {
			OutputStream o = new OutputStream(out);
			o.putUInt32(10);
			o.putUInt16(KIND_SWITCH);
			o.putUInt64(0);
			o.flush();
		}
	}

	/** Writes message frames under the connection's write lock. */
	void writeMessage(com.raldemex.message.Message message, boolean requestAck) throws IOException
	{
		synchronized (out) {
			message.writeToOutputStream(new OutputStream(out), requestAck);
			out.flush();
		}
	}

	boolean isClosed()
	{
		return closed || socket.isClosed();
	}

	void close()
	{
		closed = true;
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
		synchronized (pending) {
			for (CompletableFuture<Response> f : pending.values()) f.completeExceptionally(new IOException("Connection closed"));
			pending.clear();
		}
	}
}
