/*
 * Holds a bound bank card's bank, branch and card number, all strings with getters only.
 */
package com.zallevia.dldq.model;

public class BankCard {

	private String bankName;
	private String branchName;
	private String cardNo;

	public String getBankName() {
		return bankName;
	}

	public String getBranchName() {
		return branchName;
	}

	public String getCardNo() {
		return cardNo;
	}
}
