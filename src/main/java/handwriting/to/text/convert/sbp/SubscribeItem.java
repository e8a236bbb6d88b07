/*
 * Holds the display data for one subscription offer: SID, title, cost, period and trial period
 * strings, fixed at construction. It also has a mutable checked flag that starts false.
 */
package handwriting.to.text.convert.sbp;

public class SubscribeItem {

    protected String sid;
    protected String title;
    protected String cost;
    protected String period;
    protected String trialPeriod;
    /**
     * The only field with a setter; none of the other values can change after construction.
     */
    protected boolean checked = false;

    public SubscribeItem (String _sid,String _title,String _cost,String _period,String _trialPeriod){
        sid = _sid;
        title = _title;
        cost = _cost;
        period = _period;
        trialPeriod = _trialPeriod;
    }

    public String getSid() {
        return sid;
    }

    public String getTitle() {
        return title;
    }

    public String getCost() {
        return cost;
    }

    public String getPeriod() {
        return period;
    }

    public String getTrialPeriod() {
        return trialPeriod;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
