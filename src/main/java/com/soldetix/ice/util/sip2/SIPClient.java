/*
 * Sends SIP request messages over a caller-supplied pair of streams and turns each raw reply into
 * the matching response object. Each public request method goes through sendSIPMessage, which
 * advances the sequence number and drives sendRetransmitPacket. That method frames the packet,
 * writes it, reads replies through one background SIPReader thread, checks each with checkPacket,
 * and resends or asks for a resend as the result requires. When the configuration's error
 * detection mode is on, packets carry a sequence field and a checksum; otherwise they are only
 * identifier, fields and a carriage return. All client methods synchronize on the client, so one
 * request runs at a time over the shared sequence number and reader.
 */
package com.soldetix.ice.util.sip2;

import com.soldetix.ice.util.sip2.messages.SIPACSStatus;
import com.soldetix.ice.util.sip2.messages.SIPBlockPatron;
import com.soldetix.ice.util.sip2.messages.SIPCheckin;
import com.soldetix.ice.util.sip2.messages.SIPCheckinResponse;
import com.soldetix.ice.util.sip2.messages.SIPCheckout;
import com.soldetix.ice.util.sip2.messages.SIPCheckoutResponse;
import com.soldetix.ice.util.sip2.messages.SIPEndPatronSession;
import com.soldetix.ice.util.sip2.messages.SIPEndSessionResponse;
import com.soldetix.ice.util.sip2.messages.SIPFeePaid;
import com.soldetix.ice.util.sip2.messages.SIPFeePaidResponse;
import com.soldetix.ice.util.sip2.messages.SIPHold;
import com.soldetix.ice.util.sip2.messages.SIPHoldResponse;
import com.soldetix.ice.util.sip2.messages.SIPItemInformation;
import com.soldetix.ice.util.sip2.messages.SIPItemInformationResponse;
import com.soldetix.ice.util.sip2.messages.SIPItemStatusUpdate;
import com.soldetix.ice.util.sip2.messages.SIPItemStatusUpdateResponse;
import com.soldetix.ice.util.sip2.messages.SIPLogin;
import com.soldetix.ice.util.sip2.messages.SIPLoginResponse;
import com.soldetix.ice.util.sip2.messages.SIPPatronEnable;
import com.soldetix.ice.util.sip2.messages.SIPPatronEnableResponse;
import com.soldetix.ice.util.sip2.messages.SIPPatronInformation;
import com.soldetix.ice.util.sip2.messages.SIPPatronInformationResponse;
import com.soldetix.ice.util.sip2.messages.SIPPatronStatusRequest;
import com.soldetix.ice.util.sip2.messages.SIPPatronStatusResponse;
import com.soldetix.ice.util.sip2.messages.SIPRenew;
import com.soldetix.ice.util.sip2.messages.SIPRenewAll;
import com.soldetix.ice.util.sip2.messages.SIPRenewAllResponse;
import com.soldetix.ice.util.sip2.messages.SIPRenewResponse;
import com.soldetix.ice.util.sip2.messages.SIPRequestACSResend;
import com.soldetix.ice.util.sip2.messages.SIPRequestSCResend;
import com.soldetix.ice.util.sip2.messages.SIPSCStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SIPClient {
  /**
   * timeout is in milliseconds per read wait; retry is the number of attempts of each of the two
   * retry loops of one request.
   */
  public SIPClient(SIPConfiguration configuration, InputStream in, OutputStream out, long timeout, int retry){
    // Field initializers run before this body, so these arguments replace the defaults of 5000 ms
    // and 3 declared below; retryNo keeps its initializer value of 3 until sendSIPMessage resets
    // it.
    this.in=in;
    this.out=out;
    this.configuration=configuration;
    this.timeout = timeout;
    this.maxRetryNo=retry;
  }

  /**
   * Only sets a flag on the reader thread, which checks it after its blocking read returns, so the
   * thread stops only once another byte or end of stream arrives.
   */
  public synchronized void closeSession(){
    if(inputReader != null)
      inputReader.abort = true;
  }

  /**
   * Each request method follows this pattern: a null from sendSIPMessage, meaning no acceptable
   * reply after every retry, is returned as null; otherwise the raw reply bytes, trailing carriage
   * return included, go to the response constructor with the configuration, and any SIPException
   * it throws propagates unchanged.
   */
  public synchronized SIPACSStatus SCStatus(SIPSCStatus request) throws IOException,InterruptedException,SIPException{
  	byte[] result=sendSIPMessage(request);

    if(result!=null){
      try{
        return new SIPACSStatus(configuration,result);
      }catch(SIPException ex){
        throw ex;
      }
    }
    return null;
  }

  public synchronized SIPPatronStatusResponse patronStatus(SIPPatronStatusRequest request) throws IOException,InterruptedException,SIPException{
   byte[] result=sendSIPMessage(request);

   if(result!=null){
      try{
        return new SIPPatronStatusResponse(configuration,result);
      }catch(SIPException ex){
        throw ex;
      }
   }

   return null;
  }

  public synchronized SIPCheckoutResponse checkout(SIPCheckout request) throws IOException,InterruptedException,SIPException{
   byte[] result=sendSIPMessage(request);

   if(result!=null){
      try{
        return new SIPCheckoutResponse(configuration,result);
      }catch(SIPException ex){
        throw ex;
      }
    }
   return null;
  }

  public synchronized SIPCheckinResponse checkin(SIPCheckin request) throws IOException,InterruptedException,SIPException{
   byte[] result=sendSIPMessage(request);

   if(result!=null){
      try{
        return new SIPCheckinResponse(configuration,result);
      }catch(SIPException ex){
        throw ex;
      }
    }
   return null;
  }

  /**
   * A block-patron reply is parsed as a patron status response.
   */
  public synchronized SIPPatronStatusResponse blockPatron(SIPBlockPatron request) throws IOException,InterruptedException,SIPException{
   byte[] result=sendSIPMessage(request);

   if(result!=null){
      try{
        return new SIPPatronStatusResponse(configuration,result);
      }catch(SIPException ex){
        throw ex;
      }
   }

   return null;
  }

  public synchronized SIPLoginResponse login(SIPLogin request) throws IOException,InterruptedException,SIPException{
   byte[] result=sendSIPMessage(request);

   if(result!=null){
      try{
        return new SIPLoginResponse(configuration,result);
      }catch(SIPException ex){
        throw ex;
      }
   }

   return null;
  }

  public synchronized SIPPatronInformationResponse patronInformation(SIPPatronInformation request) throws IOException,InterruptedException,SIPException{
   byte[] result=sendSIPMessage(request);

   if(result!=null){
      try{
        return new SIPPatronInformationResponse(configuration,result);
      }catch(SIPException ex){
        throw ex;
      }
   }

   return null;
  }

  public synchronized SIPEndSessionResponse endPatronSession(SIPEndPatronSession request) throws IOException,InterruptedException,SIPException{
   byte[] result=sendSIPMessage(request);

   if(result!=null){
      try{
        return new SIPEndSessionResponse(configuration,result);
      }catch(SIPException ex){
        throw ex;
      }
   }

   return null;
  }

  public synchronized SIPFeePaidResponse feePaid(SIPFeePaid request) throws IOException,InterruptedException,SIPException{
   byte[] result=sendSIPMessage(request);

   if(result!=null){
      try{
        return new SIPFeePaidResponse(configuration,result);
      }catch(SIPException ex){
        throw ex;
      }
    }
   return null;
  }

  public synchronized SIPItemInformationResponse itemInformation(SIPItemInformation request) throws IOException,InterruptedException,SIPException{
   byte[] result=sendSIPMessage(request);

   if(result!=null){
      try{
        return new SIPItemInformationResponse(configuration,result);
      }catch(SIPException ex){
        throw ex;
      }
    }
   return null;
  }

  public synchronized SIPItemStatusUpdateResponse itemStatusUpdate(SIPItemStatusUpdate request) throws IOException,InterruptedException,SIPException{
   byte[] result = sendSIPMessage(request);

   if(result!=null){
      try{
        return new SIPItemStatusUpdateResponse(configuration,result);
      }catch(SIPException ex){
        throw ex;
      }
    }
   return null;
  }

  public synchronized SIPPatronEnableResponse patronEnable(SIPPatronEnable request) throws IOException,InterruptedException,SIPException{
   byte[] result = sendSIPMessage(request);

   if(result!=null){
      try{
        return new SIPPatronEnableResponse(configuration,result);
      }catch(SIPException ex){
        throw ex;
      }
    }
   return null;
  }

  public synchronized SIPHoldResponse hold(SIPHold request) throws IOException,InterruptedException,SIPException{
   byte[] result = sendSIPMessage(request);

   if(result!=null){
      try{
        return new SIPHoldResponse(configuration,result);
      }catch(SIPException ex){
        throw ex;
      }
    }
   return null;
  }

  public synchronized SIPRenewResponse renew(SIPRenew request) throws IOException,InterruptedException,SIPException{
   byte[] result = sendSIPMessage(request);

   if(result!=null){
      try{
        return new SIPRenewResponse(configuration,result);
      }catch(SIPException ex){
        throw ex;
      }
    }
   return null;
  }

  public synchronized SIPRenewAllResponse renewAll(SIPRenewAll request) throws IOException,InterruptedException,SIPException{
   byte[] result = sendSIPMessage(request);

   if(result!=null){
      try{
        return new SIPRenewAllResponse(configuration,result);
      }catch(SIPException ex){
        throw ex;
      }
    }
   return null;
  }

  // PRIVATE

  private long timeout = 5000;
  private int maxRetryNo = 3;
  /**
   * Counts the outer passes of sendSIPMessage, which resets it for each request;
   * sendRetransmitPacket declares its own local counter with the same name.
   */
  private int retryNo = maxRetryNo;

  private SIPConfiguration configuration;
  private InputStream in;
  private OutputStream out;

  /**
   * Starts at -1 so the first request gets 0; checkPacket compares the sequence digit of each
   * reply against this value.
   */
  private int sequenceNumber = -1;

  private synchronized String incrementSequenceNumber(){
    // Keeps the value a single digit from 0 to 9: after 9 the pre-increment gives 10, which wraps
    // to 0.
    if(++sequenceNumber > 9)
      sequenceNumber = 0;
    return String.valueOf(sequenceNumber);
  }

  private synchronized String getSequenceNumber(){
    return String.valueOf(sequenceNumber);
  }

  private synchronized byte[] makeCompletePacket(SIPMessage request) throws SIPException{
    String infoFields = request.fieldsToString();
    String packetID = request.getIdentifier();

    // In error detection mode the packet is identifier + fields + AY + sequence digit + AZ +
    // checksum + carriage return; with identifier 23, fields F and sequence 4 the checksummed text
    // is 23FAY4AZ. The checksum covers the AZ tag, and checkPacket recomputes it the same way.
    if(configuration.getErrorDetectionMode()){
      String packet = packetID + infoFields;

      String sequenceNumber = "";
      // Requests of type SIPRequestSCResend are framed without the AY sequence field.
      boolean useSequenceNumber = !(request instanceof SIPRequestSCResend);

      if(useSequenceNumber)
        sequenceNumber = "AY" + getSequenceNumber();

      packet += sequenceNumber + "AZ";

      packet += SIPMessage.checkSum(SIPMessage.stringToBytesArray(packet),packet.length());
      packet += '\r';

      return SIPMessage.stringToBytesArray(packet);
    }
    else{
      String packet = packetID + infoFields;

      packet += '\r';

      return SIPMessage.stringToBytesArray(packet);
    }
  }

  private synchronized StringBuffer sendPacket(SIPMessage request) throws SIPException, IOException, InterruptedException{

    byte[] bytesPacket=makeCompletePacket(request);

    // readPacket returns null when no complete packet arrives within the timeout, and callers
    // treat that as a lost reply.
    writeToOutput(bytesPacket);

    return readPacket();
  }

  /**
   * Writes the resend request without reading; the caller reads the resent reply itself.
   */
  private synchronized void requestACSResend() throws SIPException, IOException, InterruptedException{

    SIPRequestACSResend request = new SIPRequestACSResend(configuration);

    byte[] bytesPacket = makeCompletePacket(request);

    writeToOutput(bytesPacket);

  }

  SIPReader inputReader = null;
  /**
   * Results of checkPacket, on which sendRetransmitPacket switches.
   */
  private static final int CHECK_OK=0;
  private static final int WRONG_SEQUENCE_NUMBER=1;
  private static final int BAD_CHECKSUM=2;
  private static final int INVALID_SIP_PACKET=3;

  private synchronized void writeToOutput(byte[] source) throws IOException{
    out.write(source);
  }

  private synchronized StringBuffer readPacket () throws InterruptedException, IOException, SIPException
  {
    // The reader thread is created once and reused across requests; it is replaced only after it
    // has stored an exception.
    if(inputReader == null){
      inputReader = new SIPReader();

      inputReader.start();
    }

    // Waiting on the reader releases only the reader's monitor while the client lock stays held;
    // the reader notifies itself when a packet completes or the stream ends, and a timeout of 0
    // waits until notified. The flag is checked after the wait, so a packet completed before the
    // wait began is still returned once the wait ends.
    synchronized(inputReader){
      inputReader.wait(timeout);
    }

    boolean gotPacket = inputReader.gotPacket();

    if(gotPacket)
      return inputReader.getPacket();
    else{
      // Dropping the failed reader lets the next read start a new thread. IOException and
      // SIPException are rethrown as they are, and any other throwable is wrapped in a
      // SIPException with code 11.
      if(inputReader.getException() != null){
        SIPReader tmp = inputReader;
        inputReader = null;
        
        Throwable ex = tmp.getException();

        if(ex instanceof IOException)
        	throw (IOException)tmp.getException();
        else
        	if(ex instanceof SIPException)
        		throw (SIPException)tmp.getException();
        	else
        		throw new SIPException(11, tmp.toString());
      }
    }
    // Reached when the wait ended with neither a packet nor an error, which is a timeout.
    return null;
  }

  /**
   * Each pass of this loop uses up one retry of its own count. A null result means the read timed
   * out, and the request is sent again.
   */
  private synchronized StringBuffer sendRetransmitPacket(SIPMessage request) throws SIPException, IOException, InterruptedException{

    // The first send sits outside the loop, so with maxRetryNo of 3 one call makes up to four
    // sends if every read times out.
    StringBuffer result = sendPacket(request);

    // Set once a resend was requested after a bad checksum; a 96 reply after that ends the call
    // with null instead of sending the request again.
    boolean requestACSResend = false;
    int retryNo = maxRetryNo;

    while(retryNo-- > 0){

      if(result == null) {
        result=sendPacket(request);
        continue;
      }

      String sResult = result.toString();
      int checkResult= checkPacket(result);

      switch(checkResult){
        case CHECK_OK:
          // A valid reply with identifier 96 makes this send the original request again.
          if(sResult.substring(0,2).equals("96")) {

            if(!requestACSResend){
              result = sendPacket(request);
              continue;
            }
            else
              return null;
          }
          else
            return result;

        // A reply with a different sequence digit is skipped, and the next packet is read without
        // sending again.
        case WRONG_SEQUENCE_NUMBER:
          result = readPacket();
          continue;

        // Asks the other side to resend its reply, then reads that reply.
        case BAD_CHECKSUM:
          requestACSResend = true;
          requestACSResend();
          result = readPacket();
          continue;

        case INVALID_SIP_PACKET:
          result = readPacket();
          continue;
      }
    }

    // The packet read on the last pass has not been checked yet, so it is accepted here only if it
    // passes checkPacket and does not start with 96.
    if(result != null && checkPacket(result) == CHECK_OK && !result.toString().startsWith("96"))
      return result;

    return null;
  }

  /**
   * Without error detection any packet of 3 or more characters passes. With it, reading from the
   * end: carriage return, 4 checksum characters, AZ, then for non-96 packets one digit after AY.
   * For a 20-character buffer the checksum is at 15 to 18, AZ at 13 to 14, the digit at 12 and AY
   * at 10 to 11.
   */
  private synchronized int checkPacket(StringBuffer buffer){
    int length = buffer.length();

    if(!configuration.getErrorDetectionMode()){
      if(length < 3) return INVALID_SIP_PACKET;

      return CHECK_OK;
    }

    String packetID = buffer.substring(0,2);

    if(packetID.equals("96")){
      // A 96 packet needs 2 identifier + 2 AZ + 4 checksum + 1 carriage return = 9 characters;
      // other packets also need AY and one digit, 12 in all.
      if (length < "AZ".length() + 4 + 2 + 1)
      return INVALID_SIP_PACKET;
    }else{
      if (length < "AY".length() + 1 + "AZ".length() + 4 + 2 + 1)
      return INVALID_SIP_PACKET;
    }

    // Sequence validation Section //

    String checksum = buffer.substring(length - 4 - 1,length - 1);
    String checksumID=buffer.substring(length - 4 - 1 - 2,length - 4 - 1);

    if(!checksumID.equals("AZ")) return INVALID_SIP_PACKET;

    String sequenceNumber = "";

    if(!packetID.equals("96")){
        sequenceNumber=buffer.substring(length - 4 - 1 - 2 - 1,length - 4 - 1 - 2);
        String sequenceNumberID=buffer.substring(length - 4 - 1 - 2 - 1 - 2,length - 4 - 1 - 2 - 1);

        if(!sequenceNumberID.equals("AY")) return INVALID_SIP_PACKET;
    }

    // The checksum is recomputed over everything before the 4 checksum characters, AZ included,
    // and compared as text; a SIPException from the computation also counts as a bad checksum.
    String allButChecksum = buffer.substring(0,length - 4 - 1);

    byte[] bAllButChecksum = SIPMessage.stringToBytesArray(allButChecksum);

    try{
      String calculatedChecksum = SIPMessage.checkSum(bAllButChecksum);

      if(!calculatedChecksum.equals(checksum))
        return BAD_CHECKSUM;
    }catch(SIPException ex){
      return BAD_CHECKSUM;
    }

    if(!packetID.equals("96")){

      try{
        // Only one digit is read, and it must equal the current request's number; a non-digit
        // counts as a wrong sequence, not as an invalid packet.
        int seqN = Integer.parseInt(sequenceNumber);

        if(seqN == this.sequenceNumber)
          return CHECK_OK;
        else
          return WRONG_SEQUENCE_NUMBER;

      }catch(NumberFormatException ex){
        return WRONG_SEQUENCE_NUMBER;
      }
    }

    return CHECK_OK;
  }

  /**
   * Reads the input stream one byte at a time on its own thread and hands completed packets to
   * readPacket through fields guarded by mutex.
   */
  private class SIPReader extends Thread{
    /**
     * Not guarded by mutex; run checks it only after each read returns.
     */
    public boolean abort = false;
    // access with synchronized(mutex)
    private Object mutex = new Object();
    private StringBuffer sb = new StringBuffer();
    /**
     * Holds only one completed packet: if another completes before getPacket takes this one, it
     * replaces it.
     */
    private StringBuffer currentPacket = null;
    private boolean gotPacket = false;
    private Throwable exception = null;

    public void run(){
      int res = -1;

      try{
        while(true){
          res = in.read();

          synchronized(mutex){
            if(abort) return;

            // End of stream stores a code 10 SIPException and wakes readPacket, which rethrows it.
            if(res == -1){
              synchronized(mutex){
                gotPacket = false;
                currentPacket = null;
                exception = new SIPException(10,"Input stream closed.");

                // inputReader is the outer field and here refers to this thread object, so this
                // notify wakes the readPacket wait on it.
                synchronized(inputReader){
                    notify();
                }
              }
          
              return;
            }


            // A zero byte discards any partial packet collected so far; other bytes are cast
            // directly to char, giving code points 0 to 255.
            if(res == 0){
              sb = new StringBuffer();
            }else
              sb.append((char)res);
          }

          // The carriage return was already appended, so every packet handed over ends with it;
          // checkPacket's offsets and the bytes returned to callers both include it.
          if(res == '\r'){ // got a packet
            synchronized(mutex){
              gotPacket = true;
              currentPacket = sb;
              sb = new StringBuffer();
              synchronized(inputReader){
                  notify();
              }
            }
          }
        }
      }catch(IOException e){
        // These handlers store the error without notify, so readPacket sees it only after its wait
        // times out; the thread then ends.
        synchronized(mutex){
          exception = e;
        }
      }catch(Throwable e){
        synchronized(mutex){
          exception = e;
        }
      }
    }

    public boolean gotPacket(){
      synchronized(mutex){
        return gotPacket;
      }
    }

    /**
     * Clears the flag as it hands the packet over, so each packet is returned at most once.
     */
    public StringBuffer getPacket(){
      synchronized(mutex){
        if(gotPacket){
          StringBuffer tmp = currentPacket;
          currentPacket = null;
          gotPacket = false;
          return tmp;
        }else
          return null;
      }
    }

    public Throwable getException(){
        synchronized(mutex){
            return exception;
        }
    }
  }

  /**
   * Sends one request and returns the raw reply bytes, or null when no acceptable reply arrived.
   * sendRetransmitPacket keeps a count of its own, so a request gets at most maxRetryNo passes of
   * each loop.
   */
  private synchronized byte[] sendSIPMessage(SIPMessage request) throws IOException, InterruptedException, SIPException {
    // Resetting here gives each request a full count of outer passes.
    retryNo = maxRetryNo;

    // Advances once per request, before any send, so every retransmission carries the same digit
    // and checkPacket accepts only replies that match it.
    incrementSequenceNumber();

    // With maxRetryNo of 3 this makes up to 3 calls of sendRetransmitPacket, each with up to 4
    // sends, before returning null.
    while(retryNo-- > 0) {
      StringBuffer packet = sendRetransmitPacket (request);

      if(packet != null)
        return SIPMessage.stringToBytesArray(packet.toString());
    }

    return null;
  }
}
