/*
 * A plain holder for one support request and its reply; note that the constructor takes date
 * before text, which differs from the field order.
 */
package ir.selnerio.golestanapp;

class TicketData {
    public String title;
    public String text;
    public String date;
    public String reply;
    public String reply_time;

    public TicketData (String title, String date, String text, String reply, String reply_time) {
        this.title = title;
        this.text = text;
        this.date = date;
        this.reply = reply;
        this.reply_time = reply_time;
    }
}
