package com.dorderia.example;

import android.app.Activity;
import android.os.Bundle;

import com.dorderia.Dorderia;
import com.dorderia.DorderiaActionMetaData;

/**
 * What an app does: it initializes the SDK when it starts and reports its users' actions.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dorderia.getInstance(getApplication()).initializeSDK("example", "example-secret");

        DorderiaActionMetaData metaData = new DorderiaActionMetaData();
        metaData.setActionType("Shopping");
        metaData.setActionDetails("Red shoes");
        Dorderia.reportAction("Bought Shoes", metaData);
    }
}
