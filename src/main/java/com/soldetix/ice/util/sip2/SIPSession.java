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
import com.soldetix.ice.util.sip2.messages.SIPSCStatus;

import java.io.IOException;

/**
 * Exchange messages of type: <br>
 * SIPLogin -> SIPLoginResponse; <br>
 * SIPItemInformation -> SIPItemInformationResponse; <br>
 * SIPSCStatus -> SIPACSStatus; <br>
 * SIPPatronStatusRequest -> SIPPatronStatusResponse; <br>
 * SIPCheckout -> SIPCheckoutResponse; <br>
 * SIPCheckin -> SIPCheckinResponse; <br>
 * SIPBlockPatron -> SIPPatronStatusResponse; <br>
 * SIPItemStatusUpdate -> SIPItemStatusUpdateResponse; <br>
 * SIPPatronEnable -> SIPPatronEnableResponse; <br>
 * SIPHold -> SIPHoldResponse; <br>
 * SIPRenew -> SIPRenewResponse; <br>
 * SIPRenewAll -> SIPRenewAllResponse; <br>
 * SIPPatronInformation -> SIPPatronInformationResponse; <br>
 * SIPFeePaid -> SIPFeePaidResponse; <br>
 * SIPEndPatronSession -> SIPEndSessionResponse; <br>
 * This functionality is provided through inner use of wrapped SIPClient;
 * a null response from the client is reported as a SIPException with code 7.
 */

public abstract class SIPSession {
  /**
   * Subclasses supply the client through getClient(). Every request method below is synchronized
   * on this session, so only one request per session is in flight at a time.
   */
  public SIPSession() {
  }

  /**
   * wraps the open method for the internal client
   * @throws IOException
   */
  public abstract void openSession() throws IOException, SIPException;

  /**
   * wraps the close method for the internal client
   * @throws IOException
   */
  public abstract void closeSession() throws IOException;

  /**
   * loads a configuration in the internal client
   * @throws java.lang.ClassNotFoundException
   * @throws java.io.IOException
   * @throws java.lang.IllegalAccessException
   * @throws java.lang.InstantiationException
   */
  public abstract void loadConfiguration(String fileName) throws ClassNotFoundException, IOException,
      IllegalAccessException, InstantiationException;

  /**
   * returns the SIPConfiguration which is used by the internal client
   * @return the SIPConfiguration which is used by the internal client
   */
  public abstract SIPConfiguration getSIPConfiguration();


  /**
   * returns the internal SIPClient used by the SIPSession
   * @return the internal SIPClient used by the SIPSession
   */
  public abstract SIPClient getClient();

  /**
   * wraps the itemInformation method for the internal client
   * @param itemInformation - the SIPItemInformation message which is send to the server
   * @return SIPItemInformationResponse - the response from the server for the itemInformation request
   * @throws IOException
   * @throws SIPException
   */
  public synchronized SIPItemInformationResponse itemInformation(SIPItemInformation
      itemInformation) throws
      SIPException, IOException,
      InterruptedException {
    // A null from the client is turned into SIPException code 7, so callers of this session never
    // receive a null response. The same rule holds for every request method below.
    SIPItemInformationResponse itemInformationResponse = getClient().itemInformation(itemInformation);
    if (itemInformationResponse == null) {
      throw new SIPException(7, SIPException.getMessage(7));
    }
    return itemInformationResponse;
  }

  /**
   * SCStatus message - the response is a SIPACSStatus object
   * @param scStatus the request
   * @return the ACSStatus
   * @exception  IOException java.io stream exception
   * @exception  InterruptedException - the thread was interrupted while waiting for operation's response
   * @exception  SIPException - the SIP2.00 exception
   */
  public synchronized SIPACSStatus SCStatus(SIPSCStatus scStatus) throws IOException, InterruptedException, SIPException {
    // Because this method holds the session lock, a status check cannot interleave with another
    // request on the same session.
    SIPACSStatus scStatusResponse = getClient().SCStatus(scStatus);
    if (scStatusResponse == null) {
      throw new SIPException(7, SIPException.getMessage(7));
    }
    return scStatusResponse;
  }

  /**
   * the response is represented by a SIPPatronStatusResponse class
   * @param patronStatus the request
   * @return the response
   * @exception  IOException java.io stream exception
   * @exception  InterruptedException - the thread was interrupted while waiting for operation's response
   * @exception  SIPException - the SIP2.00 exception
   */
  public synchronized SIPPatronStatusResponse patronStatus(SIPPatronStatusRequest patronStatus) throws IOException,
      InterruptedException, SIPException {
    SIPPatronStatusResponse patronStatusResponse = getClient().patronStatus(patronStatus);
    if (patronStatusResponse == null) {
      throw new SIPException(7, SIPException.getMessage(7));
    }
    return patronStatusResponse;
  }

  /**
   * the response is a SIPCheckoutResponse object
   * @param checkout the request
   * @return the response
   * @exception  IOException java.io stream exception
   * @exception  InterruptedException - the thread was interrupted while waiting for operation's response
   * @exception  SIPException - the SIP2.00 exception
   */
  public synchronized SIPCheckoutResponse checkout(SIPCheckout checkout) throws IOException, InterruptedException, SIPException {
    // If the client throws IOException or InterruptedException, it passes to the caller unchanged.
    // Only a null result becomes a SIPException.
    SIPCheckoutResponse checkoutResponse = getClient().checkout(checkout);
    if (checkoutResponse == null) {
      throw new SIPException(7, SIPException.getMessage(7));
    }
    return checkoutResponse;
  }

  /**
   * the response is a SIPCheckinResponse object
   * @param checkin the request
   * @return the response
   * @exception  IOException java.io stream exception
   * @exception  InterruptedException - the thread was interrupted while waiting for operation's response
   * @exception  SIPException - the SIP2.00 exception
   */
  public synchronized SIPCheckinResponse checkin(SIPCheckin checkin) throws IOException, InterruptedException, SIPException {
    SIPCheckinResponse checkinResponse = getClient().checkin(checkin);
    if (checkinResponse == null) {
      throw new SIPException(7, SIPException.getMessage(7));
    }
    return checkinResponse;
  }

  /**
   * the response is represented by a SIPPatronStatusResponse class
   * @param blockPatron the request
   * @return the response
   * @exception  IOException java.io stream exception
   * @exception  InterruptedException - the thread was interrupted while waiting for operation's response
   * @exception  SIPException - the SIP2.00 exception
   */
  public synchronized SIPPatronStatusResponse blockPatron(SIPBlockPatron blockPatron) throws IOException,
      InterruptedException, SIPException {
    // A block request is answered with a patron status response, the same type that patronStatus
    // returns.
    SIPPatronStatusResponse patronStatusResponse = getClient().blockPatron(blockPatron);
    if (patronStatusResponse == null) {
      throw new SIPException(7, SIPException.getMessage(7));
    }
    return patronStatusResponse;
  }

  /**
   * the response is a SIPLoginResponse object
   * @param login the request
   * @return the response
   * @exception  IOException java.io stream exception
   * @exception  InterruptedException - the thread was interrupted while waiting for operation's response
   * @exception  SIPException - the SIP2.00 exception
   */
  public synchronized SIPLoginResponse login(SIPLogin login) throws IOException, InterruptedException, SIPException {
    // Login goes through the same session lock, so it cannot overlap any other request on this
    // session.
    SIPLoginResponse loginResponse = getClient().login(login);
    if (loginResponse == null) {
      throw new SIPException(7, SIPException.getMessage(7));
    }
    return loginResponse;
  }

  /**
   * the response is a SIPPatronInformationResponse object
   * @param patronInformation the request
   * @return the response
   * @exception  IOException java.io stream exception
   * @exception  InterruptedException - the thread was interrupted while waiting for operation's response
   * @exception  SIPException - the SIP2.00 exception
   */
  public synchronized SIPPatronInformationResponse patronInformation(SIPPatronInformation patronInformation) throws IOException,
      InterruptedException,
      SIPException {
    SIPPatronInformationResponse patronInformationResponse = getClient().patronInformation(patronInformation);
    if (patronInformationResponse == null) {
      throw new SIPException(7, SIPException.getMessage(7));
    }
    return patronInformationResponse;
  }

  /**
   * the response is a SIPEndSessionResponse object
   * @param endPatronSession the request
   * @return the response
   * @exception  IOException java.io stream exception
   * @exception  InterruptedException - the thread was interrupted while waiting for operation's response
   * @exception  SIPException - the SIP2.00 exception
   */
  public synchronized SIPEndSessionResponse endPatronSession(SIPEndPatronSession endPatronSession) throws IOException,
      InterruptedException,
      SIPException {
    // The request is SIPEndPatronSession, but the response type is SIPEndSessionResponse.
    SIPEndSessionResponse endSessionResponse = getClient().endPatronSession(endPatronSession);
    if (endSessionResponse == null) {
      throw new SIPException(7, SIPException.getMessage(7));
    }
    return endSessionResponse;
  }

  /**
   * the response is a SIPFeePaidResponse object
   * @param feePaid the request
   * @return the response
   * @exception  IOException java.io stream exception
   * @exception  InterruptedException - the thread was interrupted while waiting for operation's response
   * @exception  SIPException - the SIP2.00 exception
   */
  public synchronized SIPFeePaidResponse feePaid(SIPFeePaid feePaid) throws IOException, InterruptedException, SIPException {
    SIPFeePaidResponse feePaidResponse = getClient().feePaid(feePaid);
    if (feePaidResponse == null) {
      throw new SIPException(7, SIPException.getMessage(7));
    }
    return feePaidResponse;
  }

  /**
   * the response is a SIPItemStatusUpdateResponse object
   * @param itemStatusUpdate the request
   * @return the response
   * @exception  IOException java.io stream exception
   * @exception  InterruptedException - the thread was interrupted while waiting for operation's response
   * @exception  SIPException - the SIP2.00 exception
   */
  public synchronized SIPItemStatusUpdateResponse itemStatusUpdate(SIPItemStatusUpdate itemStatusUpdate) throws IOException,
      InterruptedException,
      SIPException {
    SIPItemStatusUpdateResponse itemStatusUpdateResponse = getClient().itemStatusUpdate(itemStatusUpdate);
    if (itemStatusUpdateResponse == null) {
      throw new SIPException(7, SIPException.getMessage(7));
    }
    return itemStatusUpdateResponse;
  }

  /**
   * the response is a SIPPatronEnableResponse object
   * @param patronEnable the request
   * @return the response
   * @exception  IOException java.io stream exception
   * @exception  InterruptedException - the thread was interrupted while waiting for operation's response
   * @exception  SIPException - the SIP2.00 exception
   */
  public synchronized SIPPatronEnableResponse patronEnable(SIPPatronEnable patronEnable) throws IOException, InterruptedException,
      SIPException {
    SIPPatronEnableResponse patronEnableResponse = getClient().patronEnable(patronEnable);
    if (patronEnableResponse == null) {
      throw new SIPException(7, SIPException.getMessage(7));
    }
    return patronEnableResponse;
  }

  /**
   * the response is a SIPHoldResponse
   * @param hold the request
   * @return the response
   * @exception  IOException java.io stream exception
   * @exception  InterruptedException - the thread was interrupted while waiting for operation's response
   * @exception  SIPException - the SIP2.00 exception
   */
  public synchronized SIPHoldResponse hold(SIPHold hold) throws IOException, InterruptedException, SIPException {
    SIPHoldResponse holdResponse = getClient().hold(hold);
    if (holdResponse == null) {
      throw new SIPException(7, SIPException.getMessage(7));
    }
    return holdResponse;
  }

  /**
   * the response is a SIPRenewResponse object
   * @param renew the request
   * @return the response
   * @exception  IOException java.io stream exception
   * @exception  InterruptedException - the thread was interrupted while waiting for operation's response
   * @exception  SIPException - the SIP2.00 exception
   */
  public synchronized SIPRenewResponse renew(SIPRenew renew) throws IOException, InterruptedException, SIPException {
    SIPRenewResponse renewResponse = getClient().renew(renew);
    if (renewResponse == null) {
      throw new SIPException(7, SIPException.getMessage(7));
    }
    return renewResponse;
  }

  /**
   * the response is a SIPRenewAllResponse object
   * @param renewAll the request
   * @return the response
   * @exception  IOException java.io stream exception
   * @exception  InterruptedException - the thread was interrupted while waiting for operation's response
   * @exception  SIPException - the SIP2.00 exception
   */
  public synchronized SIPRenewAllResponse renewAll(SIPRenewAll renewAll) throws IOException, InterruptedException, SIPException {
    // Renew-all uses the same null-to-code-7 rule as single renew.
    SIPRenewAllResponse renewAllResponse = getClient().renewAll(renewAll);
    if (renewAllResponse == null) {
      throw new SIPException(7, SIPException.getMessage(7));
    }
    return renewAllResponse;
  }

  
}
