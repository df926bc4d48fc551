/*
 * Runnable carrying six untyped arguments for either a registration request on AuthActivity (kind
 * 0) or a plan-rendering call on AccountActivity (any other kind). The receiver is in first for
 * kind 0 and in third otherwise. Every slot is cast in run, so callers must put each argument in
 * the slot its branch reads.
 */
package org.zenvaria.app;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONObject;

public final class FormTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;
    public final Object sixth;

    public FormTask(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.sixth = sixth;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object first = this.first;
        Object second = this.second;
        Object third = this.third;
        Object fourth = this.fourth;
        Object fifth = this.fifth;
        Object sixth = this.sixth;
        switch (kind) {
            // For kind 0, sixth must be an ObjectRef whose element is a MaterialButton, and
            // element is read only when the task runs.
            case 0:
                ((AuthActivity) first).requestRegister((String) second, (String) third, (String) fourth, (TextInputEditText) fifth, (com.google.android.material.button.MaterialButton) ((kotlin.jvm.internal.Ref.ObjectRef) sixth).element);
                return;
            // Here the two responses sit in first and second, the AccountActivity in third, the
            // layout in fourth, the JSONObject in fifth and the TextView in sixth.
            default:
                ((AccountActivity) third).renderProPlans((Api.Resp) first, (Api.Resp) second, (LinearLayout) fourth, (JSONObject) fifth, (TextView) sixth);
                return;
        }
    }
}
