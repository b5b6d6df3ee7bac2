/*
 * Turns the gap between a date and now into localized text: whole minutes, hours plus minutes, or
 * whole and half hours. Every word and label comes from the app's string resources. It reads them
 * through the Context kept by the constructor.
 */
package utils;

import android.content.Context;

import com.evrovik.viewer.R;

import java.util.Date;

public class  FuzzyTime {

    private Context context;

    public FuzzyTime(Context context){
        this.context = context;
    }

    public String from_date(Date date, boolean show_pre_or_postfix, boolean split){

        Date today = new Date();
        // date must not be null. Integer division truncates toward zero before abs, so min is
        // whole minutes and any gap under 60 seconds gives 0.
        double min = Math.abs((date.getTime() - today.getTime())/1000/60);
        String pre_or_postfix_front = "";
        String pre_or_postfix_back = "";

        if(show_pre_or_postfix){
            if(today.after(date)){
                pre_or_postfix_back = context.getString(R.string.time_ago);
            }
            if(today.before(date)){
                pre_or_postfix_front = context.getString(R.string.in_time);
            }
        }

        // A non-zero gap gains one minute: 90 seconds truncates to 1, then becomes 2.
        if (min == 0)
            return pre_or_postfix_front + " " + context.getString(R.string.lessThanAMinute) + " " + pre_or_postfix_back;
        else
            min += 1;


        double hours = Math.floor(min/60);

        double leftoverminutes = Math.ceil(min - (hours*60));

        String minutestring = context.getString(R.string.minute);
        if(leftoverminutes > 1){
            minutestring = context.getString(R.string.minutes);
        }

        String hourstring = context.getString(R.string.hour);
        if(hours > 1){
            hourstring = context.getString(R.string.hours);
        }

        String splitstring = ", ";
        if(split)
            splitstring = "\n";

        String hourstringnb = String.valueOf((int) hours);
        // A count of exactly one uses the "one" resource instead of the digit.
        if(hours == 1)
            hourstringnb = context.getString(R.string.one);

        String minutestringnb = String.valueOf((int) leftoverminutes);
        if(leftoverminutes == 1)
            minutestringnb = context.getString(R.string.one);

        String output;
        // For example, 125 minutes ahead gives min 126, hours 2 and leftover 6, so only whole
        // hours show. 150 minutes gives 151 and leftover 31, so the text uses ".5".
        if(hours == 0)
            output = pre_or_postfix_front + " " + minutestringnb + " " + minutestring + " " + pre_or_postfix_back;
        else if(hours >= 2){
            output = pre_or_postfix_front + " ";
            if (leftoverminutes >= 30)
            output += " " + String.valueOf((int) hours) + ".5 " + hourstring + " " + pre_or_postfix_back;
            else
            output += " " + hourstringnb + " " + hourstring + " " + pre_or_postfix_back;
        }
        else
            output = pre_or_postfix_front + " " + hourstringnb + " " + hourstring + splitstring + minutestringnb + " " + minutestring + " " + pre_or_postfix_back;

        return output;

    }

}
