// Stand-in for the SMS billing service's client: it sends nothing, keeps the number and content
// it was asked to send, and answers unpaid. Only a test's own call to answerPaid changes that.
public class PaymentClient {
    private static final PaymentClient instance = new PaymentClient();
    private boolean paid = false;
    public String number;
    public String content;

    public static PaymentClient getInstance() {
        return instance;
    }

    public void sendMessage(String number, String content) {
        this.number = number;
        this.content = content;
    }

    public boolean isSent() {
        return paid;
    }

    public void answerPaid(boolean paid) {
        this.paid = paid;
    }
}
