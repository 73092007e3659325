/*
 * Holds the quick-balance reply that Gson builds from the server JSON: a result code, a refresh
 * interval kept as text, a display message and a list of per-account entries. Each JSON key comes
 * from the @SerializedName annotation rather than the Java field name, so renaming a field leaves
 * the wire format alone but editing an annotation changes it. Gson sets the fields by reflection,
 * so refreshMinutes is filled from JSON even though the constructor never assigns it.
 */
package com.jalretia;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QuickBalanceResponse {
    @SerializedName("resultCode")
    private String resultCode;

    /**
     * Kept as text, but the service passes it to Integer.parseInt before saving it, so it must
     * hold a decimal integer such as "15".
     */
    @SerializedName("refreshMinutes")
    private String refreshMinutes;

    @SerializedName("displayMessage")
    private String displayMessage;

    /**
     * The service matches each widget's saved account id against the accountId of these entries
     * and uses the first match.
     */
    @SerializedName("data")
    private List<QuickBalanceData> data;

    // Constructor
    public QuickBalanceResponse(String resultCode, List<QuickBalanceData> data) {
        // Leaves refreshMinutes and displayMessage null, so an object built this way gives
        // getRefreshMinutes() == null.
        this.resultCode = resultCode;
        this.data = data;
    }

    // Getters
    public List<QuickBalanceData> getData() {
        return data;
    }

    public String getRefreshMinutes() {
        return refreshMinutes;
    }

    public String getResultCode() {
        return resultCode;
    }

    // Account entry of the response data
    public static class QuickBalanceData {
        @SerializedName("accountName")
        private String accountName;

        @SerializedName("accountNumberDisplay")
        private String accountNumberDisplay;

        @SerializedName("balance")
        private String balance;

        @SerializedName("balanceLabel")
        private String balanceLabel;

        @SerializedName("asOfDate")
        private String asOfDate;

        /**
         * Stored per widget in the private preference file on selection, and compared with equals
         * when a reply is matched to widgets.
         */
        @SerializedName("accountId")
        private String accountId;

        /**
         * When false the widget hides its lock button. When true the button opens the
         * card-controls page for accountId.
         */
        @SerializedName("showLockCard")
        boolean showLockCard;

        // Constructor
        public QuickBalanceData(String accountName, String accountNumberDisplay, String balance, String balanceLabel, String asOfDate, String accountId, boolean showLockCard) {
            this.accountName = accountName;
            this.accountNumberDisplay = accountNumberDisplay;
            this.balance = balance;
            this.balanceLabel = balanceLabel;
            this.asOfDate = asOfDate;
            this.accountId = accountId;
            this.showLockCard = showLockCard;
        }

        // Getters
        public String getAccountId() {
            return accountId;
        }

        public String getAccountName() {
            return accountName;
        }

        public String getAsOfDate() {
            return asOfDate;
        }

        public String getBalance() {
            return balance;
        }

        public String getBalanceLabel() {
            return balanceLabel;
        }

        public boolean getShowLockCard() {
            return showLockCard;
        }

        @Override
        public String toString() {
            // Includes all seven fields in declaration order. The service writes this string to
            // its debug log each time it redraws a widget.
            return "QuickBalanceData{" +
                    "accountName='" + accountName + '\'' +
                    ", accountNumberDisplay='" + accountNumberDisplay + '\'' +
                    ", balance='" + balance + '\'' +
                    ", balanceLabel='" + balanceLabel + '\'' +
                    ", asOfDate='" + asOfDate + '\'' +
                    ", accountId='" + accountId + '\'' +
                    ", showLockCard=" + showLockCard +
                    '}';
        }
    }
}
