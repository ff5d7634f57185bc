// Stand-in for the app's server (backend): a refused request (statusCode other than 200).
package com.zallevia.dldq.backend;

public class Refusal extends RuntimeException {
	/** Business refusal: wrong password, unknown user, bad field… */
	public static final int REFUSED = 300;
	/** The app treats this code as "logged out" (DldqUtils.parseResult broadcasts LoginOff). */
	public static final int LOGIN_OFF = 99000;

	public final int statusCode;

	public Refusal(String message) {
		this(REFUSED, message);
	}

	public Refusal(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}
}
