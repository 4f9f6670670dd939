/*
 * Wraps an existing Socket so that every overridden socket call is forwarded to it, while its
 * input and output streams are handed out inside InputPacketStream and OutputPacketStream
 * wrappers. Each wrapper is built lazily on the first getInputStream or getOutputStream call and
 * then reused. Packet mode can be switched on before or after a stream exists: the setters store
 * the flag so a stream created later starts in that mode, and they update an existing stream at
 * once. Because callers keep the same stream object, a mode change also affects streams already
 * handed out.
 */
package adobe.jdbc.sqlserver.tds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

public class DelegatingSocket extends Socket {
  private static String footprint = "$Revision$";
  /**
   * The wrapped socket; every override below forwards to it.
   */
  Socket socket = null;
  /**
   * Created on the first getInputStream call and kept, so each later call returns the same wrapper
   * object.
   */
  InputStream inputStream = null;
  OutputStream outputStream = null;
  /**
   * Remembered so that a stream created after the setter ran still starts in the requested mode.
   */
  boolean outputPacketMode = false;
  boolean inputPacketMode = false;
  /**
   * Public and static, so this one switch controls debugLog output for every instance.
   */
  public static boolean debugEnabled = true;

  /**
   * Only stores the socket; no stream is touched until one of the stream getters is called.
   */
  public DelegatingSocket(Socket socket) {
    this.socket = socket;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    if (this.inputStream == null) {
      // The underlying stream is wrapped only once, and the stored flag is applied right after
      // creation because setInputPacketMode may have run before any stream existed.
      this.inputStream = new InputPacketStream(this.socket.getInputStream());
      if (this.inputPacketMode) {
        ((InputPacketStream) this.inputStream).setReadPacketMode(true);
      }
    }

    return this.inputStream;
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    if (this.outputStream == null) {
      this.outputStream = new OutputPacketStream(this.socket.getOutputStream());
      if (this.outputPacketMode) {
        ((OutputPacketStream) this.outputStream).setWritePacketMode(true);
      }
    }

    return this.outputStream;
  }

  /**
   * Safe to call at any time: the flag is kept for a future stream and pushed straight to the
   * current one if it has been created.
   */
  public void setOutputPacketMode(boolean outputPacketMode) {
    this.outputPacketMode = outputPacketMode;
    if (this.outputStream != null) {
      ((OutputPacketStream) this.outputStream).setWritePacketMode(outputPacketMode);
    }

  }

  public void setInputPacketMode(boolean inputPacketMode) {
    this.inputPacketMode = inputPacketMode;
    if (this.inputStream != null) {
      ((InputPacketStream) this.inputStream).setReadPacketMode(inputPacketMode);
    }

  }

  @Override
  public void bind(SocketAddress address) throws IOException {
    this.socket.bind(address);
  }

  @Override
  public synchronized void close() throws IOException {
    // Closes only the wrapped socket; the packet stream wrappers are not closed separately here.
    this.socket.close();
  }

  @Override
  public void connect(SocketAddress address, int timeout) throws IOException {
    this.socket.connect(address, timeout);
  }

  @Override
  public void connect(SocketAddress address) throws IOException {
    this.socket.connect(address);
  }

  @Override
  public SocketChannel getChannel() {
    return this.socket.getChannel();
  }

  @Override
  public InetAddress getInetAddress() {
    return this.socket.getInetAddress();
  }

  @Override
  public boolean getKeepAlive() throws SocketException {
    return this.socket.getKeepAlive();
  }

  @Override
  public InetAddress getLocalAddress() {
    return this.socket.getLocalAddress();
  }

  @Override
  public int getLocalPort() {
    return this.socket.getLocalPort();
  }

  @Override
  public SocketAddress getLocalSocketAddress() {
    return this.socket.getLocalSocketAddress();
  }

  @Override
  public boolean getOOBInline() throws SocketException {
    return this.socket.getOOBInline();
  }

  @Override
  public int getPort() {
    return this.socket.getPort();
  }

  @Override
  public synchronized int getReceiveBufferSize() throws SocketException {
    return this.socket.getReceiveBufferSize();
  }

  @Override
  public SocketAddress getRemoteSocketAddress() {
    return this.socket.getRemoteSocketAddress();
  }

  @Override
  public boolean getReuseAddress() throws SocketException {
    return this.socket.getReuseAddress();
  }

  @Override
  public synchronized int getSendBufferSize() throws SocketException {
    return this.socket.getSendBufferSize();
  }

  @Override
  public int getSoLinger() throws SocketException {
    return this.socket.getSoLinger();
  }

  @Override
  public synchronized int getSoTimeout() throws SocketException {
    return this.socket.getSoTimeout();
  }

  @Override
  public boolean getTcpNoDelay() throws SocketException {
    return this.socket.getTcpNoDelay();
  }

  @Override
  public int getTrafficClass() throws SocketException {
    return this.socket.getTrafficClass();
  }

  @Override
  public boolean isBound() {
    return this.socket.isBound();
  }

  @Override
  public boolean isClosed() {
    return this.socket.isClosed();
  }

  @Override
  public boolean isConnected() {
    return this.socket.isConnected();
  }

  @Override
  public boolean isInputShutdown() {
    return this.socket.isInputShutdown();
  }

  @Override
  public boolean isOutputShutdown() {
    return this.socket.isOutputShutdown();
  }

  @Override
  public void sendUrgentData(int data) throws IOException {
    this.socket.sendUrgentData(data);
  }

  @Override
  public void setKeepAlive(boolean on) throws SocketException {
    this.socket.setKeepAlive(on);
  }

  @Override
  public void setOOBInline(boolean on) throws SocketException {
    this.socket.setOOBInline(on);
  }

  @Override
  public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
    this.socket.setPerformancePreferences(connectionTime, latency, bandwidth);
  }

  @Override
  public void setReuseAddress(boolean on) throws SocketException {
    this.socket.setReuseAddress(on);
  }

  @Override
  public void setSoLinger(boolean on, int linger) throws SocketException {
    this.socket.setSoLinger(on, linger);
  }

  @Override
  public synchronized void setSoTimeout(int timeout) throws SocketException {
    this.socket.setSoTimeout(timeout);
  }

  @Override
  public void setTcpNoDelay(boolean on) throws SocketException {
    this.socket.setTcpNoDelay(on);
  }

  @Override
  public void setTrafficClass(int trafficClass) throws SocketException {
    this.socket.setTrafficClass(trafficClass);
  }

  @Override
  public void shutdownInput() throws IOException {
    this.socket.shutdownInput();
  }

  @Override
  public void shutdownOutput() throws IOException {
    this.socket.shutdownOutput();
  }

  @Override
  public String toString() {
    // Reports the wrapped socket, so log output shows its endpoint rather than this wrapper's
    // inherited state.
    return this.socket.toString();
  }

  void debugLog(String message) {
    // Prints to standard output only while the shared debugEnabled flag is set.
    if (debugEnabled) {
      System.out.println(message);
    }

  }
}
