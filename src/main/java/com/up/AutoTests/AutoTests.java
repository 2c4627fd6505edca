/*
 * Extends AutoTestActivity to chain test activities. Each finished test returns its class name and
 * a step, and its result code is recorded under its simple class name. The next activity is looked
 * up in TestClassRegistry.testClasses: step 1 starts the previous class, and step 2 starts the
 * next. When no class is found, keyMode is set and layout2 replaces layout1. While
 * keyState.dialogShown is set, a returning result only shows that dialog again and nothing is
 * recorded.
 */
package com.up.AutoTests;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class AutoTests extends AutoTestActivity{

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        final int result;
        final Bundle extra ;
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onActivityResult", "----line 22 resultCode = " + resultCode);
        Log.d("onActivityResult", "----line 22 requestCode = " + requestCode);
        // The dialog takes priority, so the result of a test that ends while it is up is dropped.
        if (this.keyState.dialogShown) {
            this.keyState.dialogBuilder.show();
            return;
        }
        // A result without data, extras or a class name is ignored and the chain stops where it
        // is.
        if (data == null) {
            return;
        }
        extra = data.getExtras();
        if (extra == null) {
            return;
        }
        final String testClassName = extra.getString("AutoTestCase");
        Log.d("autotest lnTestName", "lnTestName = " + testClassName);
        if (testClassName == null) {
            return;
        }
        // Codes other than 2 and 3, including -1 and 4, are mapped to 4, which is logged as
        // Failed.
        switch (resultCode) {
            case 2: {
                result = 2;
                break;
            }
            case 3: {
                result = 3;
                break;
            }
            default: {
                result = 4;
                break;
            }
        }
        final String resultLabel;
        switch (result) {
            case 2: {
                resultLabel = "Skip";
                break;
            }
            case 3: {
                resultLabel = "Pass";
                break;
            }
            default: {
                resultLabel = "Failed";
                break;
            }
        }

        Log.d("autotest lnTestName", "result = " + resultLabel);
        final int lastDot;
        if (testClassName != null) {
            lastDot = testClassName.lastIndexOf(".");
        } else {
            lastDot = 0;
        }
        // For example, com.up.AutoTests.AudioHPTest gives AudioHPTest; a name with no dot gives -1
        // + 1 = 0 and stays whole.
        final String className = testClassName.substring(lastDot + 1);
        Log.d("autotest lnTestName", "ClassName = " + className + "lastdot = " + lastDot);
        // The raw resultCode is recorded, not the mapped result.
        this.recordResult(className, resultCode);

        Class<?> cls = null;

        // Step 1 goes back to the previous test, step 2 on to the next one.
        final int testStep = extra.getInt("AutoTestStep");
        // A name that is not in the list leaves cls null, as does a step other than 1 or 2.
        if (testStep == 1) {
            int index = 0;
            while (true) {
                if (index >= TestClassRegistry.testClasses.length) {
                    cls = null;
                    break;
                }
                if (testClassName.equals(TestClassRegistry.testClasses[index].getName())) {
                    // The first test has no previous one, so it is started again.
                    if (index == 0) {
                        cls = TestClassRegistry.testClasses[0];
                    } else {
                        cls = TestClassRegistry.testClasses[index - 1];
                    }
                    Log.d("MMI_TEST", "cls2 = " + cls.getName());
                    Log.v("Test Class : ", cls.getName());
                    break;
                }
                ++index;
            }
        } else if (testStep == 2) {
            int index = 0;
            while (true) {
                // Scans up to the second-to-last entry, so a result from the last test leaves cls
                // null and ends the chain.
                if (index < TestClassRegistry.testClasses.length - 1) {
                    if (testClassName.equals(TestClassRegistry.testClasses[index].getName())) {
                        cls = TestClassRegistry.testClasses[index + 1];
                        Log.d("MMI_TEST", "cls1 = " + cls.getName());
                        Log.v("Test Class : ", cls.getName());
                        break;
                    }
                    ++index;
                } else {
                    cls = null;
                    break;

                }

            }
        }
        if (cls != null) {
            currentTest = cls.getName();
            // Launched for a result so that its finish comes back through this method and the
            // chain goes on.
            this.startActivityForResult(new Intent(this, cls), 0);
            return;
        } else {
            // The end of the chain switches the screen to the second layout.
            this.keyMode = true;
            findViewById(R.id.layout1).setVisibility(View.GONE);
            findViewById(R.id.layout2).setVisibility(View.VISIBLE);
        }
    }
}
