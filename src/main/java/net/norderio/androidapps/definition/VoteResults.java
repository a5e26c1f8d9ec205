/*
 * Holds one vote count per option in an Integer array, filled from a JSON object keyed "0", "1"
 * and so on, or from the "#"-separated string that toString produces.
 */
package net.norderio.androidapps.definition;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VoteResults {

    private Integer[] results;

    public VoteResults(){

    }

    // parses a string of the form "#n0#n1#n2..."
    public VoteResults(String inResults) {
        ArrayList<Integer> values = new ArrayList<Integer>();
        // Trace for "#3#5": i=1 and j=2 give "3", then i=3; next j=-1 gives "5" and i=0, which
        // ends the loop with [3, 5]. A string without "#" gives i=0 and an empty array.
        int i = inResults.indexOf("#") + 1;
        while (i>0){
            int j = inResults.indexOf("#",i);
            String token = ((j!=-1)?inResults.substring(i,j):inResults.substring(i));
            i = j + 1;
            values.add(Integer.parseInt(token));
        }
        results = new Integer[values.size()];
        values.toArray(results);
    }

    public static VoteResults parse(JSONObject jsonObject) throws JSONException {
        VoteResults voteResults = new VoteResults();
        // Assumes the keys run from "0" to length-1 with no others; a missing index throws
        // JSONException.
        int size = jsonObject.length();
        Integer[] results = new Integer[size];

        for (int i=0; i < size; i++) {
            results[i] = jsonObject.getInt(Integer.toString(i));
        }

        voteResults.setResults(results);
        return voteResults;
    }

    public int getTotal(){
        int sum =0;
        for (int i=0; i < results.length; i++)
            sum += results[i];
        return sum;
    }

    public void setResults(Integer[] results) {
        this.results = results;
    }
    public int get(int i){
        return results[i];
    }

    @Override
    public String toString(){
        StringBuilder stringBuilder = new StringBuilder();
        for (int i: results)
            stringBuilder.append("#").append(Integer.toString(i));
        return stringBuilder.toString();
    }
}
