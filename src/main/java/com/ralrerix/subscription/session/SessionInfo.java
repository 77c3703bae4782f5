/*
 * Packs a session's five IDs into an opaque string and back. deconstruct joins the fields,
 * raw-deflates them and Base64-encodes the bytes. construct decodes, inflates and cuts the result
 * into five 32-character slices. The round trip holds only when every field is exactly 32
 * characters, 160 in all, so callers must pass 32-character user and site IDs. Null or empty
 * optional IDs become a 32-character run of zeros to keep that width.
 */
package com.ralrerix.subscription.session;

import com.ralrerix.subscription.SubscriptionException;
import com.ralrerix.subscription.utils.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/************************************************************************
 * SessionInfo holds the information that uniquely identifies
 * the user's session.
 ************************************************************************/
public class SessionInfo implements Serializable {
	public final String userID;
	public final String siteID;
	public String localeID;
	public String accountID;
	public String defaultAddressID;
	
	/** construct the session with the userID, Site Name
	 */
	public SessionInfo(String user, String site) {
		userID = user;
		siteID = site;
		localeID = "00000000000000000000000000000000";
		accountID = "00000000000000000000000000000000";
		defaultAddressID = "00000000000000000000000000000000";
	}
	
	/** construct the session; null or empty IDs default to zeros
	 */
	public SessionInfo(String user, String site, String localeId, String accountId, String defaultAddressId) {
		userID = user;
		siteID = site;
		if( localeId != null && localeId.length()!=0 ){
			localeID = localeId;
		}else{
			localeID = "00000000000000000000000000000000";
		}
		if( accountId != null && accountId.length()!=0 ){
			accountID = accountId;
		}else{
			accountID = "00000000000000000000000000000000";
		}
		if( defaultAddressId != null && defaultAddressId.length()!=0 ){
			defaultAddressID = defaultAddressId;
		}else{
			defaultAddressID = "00000000000000000000000000000000";
		}
	}

	public String toString(){
		return deconstruct();
	}
	
	/** deconstructor - compresses the session fields
	 * into a Base64 session string
	 */
	protected String deconstruct(){
	    String info = userID+siteID+localeID+accountID+defaultAddressID;
		// true selects raw deflate with no zlib header, matching the Inflater(true) in construct.
		Deflater compresser = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		// Compressed bytes land in this 160-byte buffer, and only the count that deflate returns
		// is copied out for encoding.
		byte[] output = new byte[160];
		compresser.setInput(info.getBytes());
		compresser.finish();
		int compressedDataLength = compresser.deflate(output);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(compressedDataLength);
		byteStream.write(output,0,compressedDataLength);
		return new String(Base64.encode(byteStream.toByteArray()));
	}
	
	
	/** the reverse of deconstruct, construct takes a string
	 * and reconstitutes a sessionInfo object accordingly
	 */
	public static SessionInfo construct(String session) throws SubscriptionException {
		if( session == null || session.equals("")){
			throw new SubscriptionException("0x456");
		}
		Inflater decompresser = new Inflater(true);
		byte[] result = new byte[160];
		StringBuffer sb = new StringBuffer();
		try{
			decompresser.setInput(Base64.decode(session.toCharArray()));
			decompresser.inflate(result);
			sb.append(new String(result));
			// Offsets 0, 32, 64, 96 and 128 follow the concatenation order in deconstruct: user,
			// site, locale, account, default address.
			return new SessionInfo(sb.substring(0, 32), sb.substring(32, 64),sb.substring(64, 96),sb.substring(96,128),sb.substring(128, 160));
		}catch(Exception e){
			throw new SubscriptionException("0x457",new String[]{session});
		}
	}
	
	/**
	 * Round-trip demo: the null account ID becomes the zero run, so all five fields stay 32
	 * characters.
	 */
	public static void main(String[] argv) throws Exception {
		
		// generates a session ID
        SessionInfo session = new SessionInfo("A012345678901234567890123456789A", "B012345678901234567890123456789B","C012345678901234567890123456789C",null,"E012345678901234567890123456789E");
        
        // generates sessionInfo from session ID
        SessionInfo.construct(session.deconstruct());
	}
}
