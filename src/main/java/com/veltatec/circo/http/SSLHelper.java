package com.veltatec.circo.http;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

public class SSLHelper {

	/**
	 * Builds a client whose https scheme on port 443 accepts only servers chaining to the single
	 * certificate in the app assets. Returns null if any step fails.
	 */
	public static HttpClient getHttpClient(Context context) {
		HttpClient httpclient = null;
		InputStream fis = null; //to release inputstream in case of any exception
		try {
		    
		    // Create a KeyStore containing our trusted Certificate(s).
		    // This is the certificate we trust.
		    
			fis = context.getAssets().open("veltatec.com2018.crt");
			
		    CertificateFactory cf = CertificateFactory.getInstance("X.509");
		    Certificate ca = cf.generateCertificate(fis);
		    
		    // The store is created empty before the bundled certificate is added as its only
		    // trusted entry.
		    KeyStore localTrustStore = KeyStore.getInstance("PKCS12", "BC");
		    localTrustStore.load(null, null);
		    localTrustStore.setCertificateEntry("trust",  ca);
	
		    // Create a SocketFactory that uses our KeyStore, instead of the default
		    // initializes an SSLContext with our trust manager.
		    SSLSocketFactory socketFactory = new SSLSocketFactory(localTrustStore);
		    
		    // Register our protocol with our SocketFactory
		    Scheme sch = new Scheme("https", socketFactory, 443);
		    
		    // Create your client, register scheme, and have at it
		    DefaultHttpClient client = new DefaultHttpClient();
		    httpclient = client;
		    client.getConnectionManager().getSchemeRegistry().register(sch);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// If opening the asset failed, fis is null and the NullPointerException here is
				// caught and logged.
				fis.close();
			} catch (Exception e) { e.printStackTrace(); }
		}
		return httpclient;
	}
	
	
	
}
