/*
 * Builds the rows of an editable evaluation form from a list of VariaveisAF items: header rows,
 * check-box questions and text questions whose input type, unit and colour follow the item. Each
 * text edit is checked against the item's regex and required flag, written back into the item and,
 * when the item has a tag, published to the activity's shared static tagValues map. Items with a
 * formula are registered in two parallel lists, so a tag change can re-evaluate every registered
 * formula that names that tag and refresh its field. Formulas are resolved by putting tagValues
 * into their %{tag} tokens and evaluating the result with EvalEx. The activity's static changed
 * flag records user edits.
 */
package com.syrevan.LifeStyle.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevan.LifeStyle.R;
import com.syrevan.LifeStyle.VirtualGymEditPhyEvalActivity;
import com.udojava.evalex.Expression;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomListViewEditPhyEvalAdapter extends BaseAdapter {


    private List<VariaveisAF> items;
    Context context;
    LayoutInflater inflater;
    /**
     * Answer fields of formula rows, matched by index with formulaListenersVAF; afterTextChanged
     * writes computed results into them.
     */
    private ArrayList<EditText> formulaListeners;
    /**
     * Formula items in the same order as formulaListeners; an entry is added only the first time
     * its item is bound.
     */
    private ArrayList<VariaveisAF> formulaListenersVAF;


    public CustomListViewEditPhyEvalAdapter(Context context, List<VariaveisAF> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.formulaListeners = new ArrayList<>();
        this.formulaListenersVAF = new ArrayList<>();

    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public VariaveisAF getItem(int position) {
        return items.get(position);
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    @SuppressLint({"NewApi", "ClickableViewAccessibility"})
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        // A new row is inflated on every call and convertView is ignored, so no listener or state
        // is carried over from a recycled view.
        View view = inflater.inflate(R.layout.physical_evaluation_edit_row, viewGroup, false);
        final ViewHolder viewHolder = new ViewHolder(view);

        LinearLayout linearLayoutRow = (LinearLayout) view.findViewById(R.id.linearLayoutRow);

        final VariaveisAF item = items.get(position);

        viewHolder.textViewDesc.setText("");

        // The null check comes first because required is an Integer and may be absent; only the
        // value 1 adds the asterisk.
        if (item.required != null) {
            if (item.required == 1) {
                viewHolder.textViewDesc.setText("* ");
            }
        }

        // type 1 items and items without idTipoPergunta show descricao; question items show
        // descricaoVariavel and are indented.
        if (item.type == 1) {

            viewHolder.textViewDesc.append(item.descricao);

        } else {

            if (item.idTipoPergunta == null) {

                viewHolder.textViewDesc.append(item.descricao);

            } else {

                viewHolder.textViewDesc.append(item.descricaoVariavel);

                linearLayoutRow.setPadding(40, 5, 40, 5);

            }
        }

        viewHolder.editTextAnswer.setFocusable(true);
        viewHolder.editTextAnswer.setClickable(true);


        // Touching a field that holds only a placeholder ("0" or "-") clears it; returning false
        // lets the EditText still take the touch and show the cursor.
        viewHolder.editTextAnswer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {


                if (viewHolder.editTextAnswer.getText().toString().equals("0") ||
                        viewHolder.editTextAnswer.getText().toString().equals("-")) {

                    viewHolder.editTextAnswer.setText("");
                }


                return false;

            }
        });


        viewHolder.editTextAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {

                // Leaving an empty field puts back a placeholder: "-" for STRING inputs and "0"
                // for all others. Gaining focus on a placeholder, or losing it while a placeholder
                // is shown, clears it again.
                if (!hasFocus && TextUtils.isEmpty(viewHolder.editTextAnswer.getText().toString())) {


                    if (item.inputType.equals("FLOAT") || item.inputType.equals("DOUBLE")) {
                        viewHolder.editTextAnswer.setText("0");
                    } else if (item.inputType.equals("INT")) {
                        //int
                        viewHolder.editTextAnswer.setText("0");
                    } else if (item.inputType.equals("STRING")) {
                        //string
                        viewHolder.editTextAnswer.setText("-");
                    } else {
                        viewHolder.editTextAnswer.setText("0");
                    }

                } else if (viewHolder.editTextAnswer.getText().toString().equals("0") ||
                        viewHolder.editTextAnswer.getText().toString().equals("-")) {
                    viewHolder.editTextAnswer.setText("");

                }

            }
        });


        viewHolder.imageButtonInfoFormula.setVisibility(View.GONE);


        // A null idTipoPergunta marks a header row; anything else is a question whose kind picks
        // the widgets below.
        if (item.idTipoPergunta != null) {

            if (item.idTipoPergunta == 4) {
                viewHolder.textViewUnit.setText("");
                viewHolder.editTextAnswer.setVisibility(View.GONE);
                viewHolder.checkboxAnswer.setVisibility(View.VISIBLE);

                // A stored answer of "0" or "" leaves the box unchecked; any other text, such as
                // "1", checks it.
                if (item.getAnswer().equals("0")) {

                    viewHolder.checkboxAnswer.setChecked(false);

                } else {

                    if (item.getAnswer().equals("")) {

                        viewHolder.checkboxAnswer.setChecked(false);

                    } else {

                        viewHolder.checkboxAnswer.setChecked(true);

                    }

                }

                // The listener is attached after setChecked, so setting the starting state does
                // not raise the changed flag or rewrite the answer.
                viewHolder.checkboxAnswer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        VirtualGymEditPhyEvalActivity.changed = true;

                        if (isChecked) {


                            item.setAnswer("1");

                        } else {

                            item.setAnswer("0");

                        }

                    }
                });


            } else if (item.idTipoPergunta == 5) {
                viewHolder.textViewUnit.setText(item.abreviaturaUnidade);
                viewHolder.editTextAnswer.setVisibility(View.VISIBLE);
                viewHolder.checkboxAnswer.setVisibility(View.GONE);
                viewHolder.editTextAnswer.setText(item.getAnswer());

                // The info button shows the formula with each tag replaced by its description from
                // tagDescriptions.
                if (item.hasFormula) {
                    viewHolder.imageButtonInfoFormula.setVisibility(View.VISIBLE);
                    viewHolder.imageButtonInfoFormula.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(context, "Este valor é calculado a partir da seguinte fórmula: \n\n " + getFormulaToDisplay(item.formula), Toast.LENGTH_LONG).show();

                        }
                    });
                }


            } else if (item.idTipoPergunta == 6 || item.idTipoPergunta == 7) {
                viewHolder.textViewUnit.setText(item.abreviaturaUnidade);
                viewHolder.editTextAnswer.setVisibility(View.VISIBLE);
                viewHolder.checkboxAnswer.setVisibility(View.GONE);
                viewHolder.editTextAnswer.setText(item.getAnswer());

                // The field's layout weight is raised to 3 for kinds 6 and 7 only.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.editTextAnswer.getLayoutParams();
                params.weight = 3;     //this is layout_weight
                viewHolder.editTextAnswer.setLayoutParams(params);

            }


            // Any inputType other than FLOAT, DOUBLE or INT gets a text keyboard.
            if (item.inputType.equals("FLOAT") || item.inputType.equals("DOUBLE")) {
                viewHolder.editTextAnswer.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            } else if (item.inputType.equals("INT")) {
                //int
                viewHolder.editTextAnswer.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                //string
                viewHolder.editTextAnswer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
            }


            // Valid 2 (wrong) and 3 (required but empty or placeholder) colour the text red and 1
            // colours it black; other values keep the layout's colour.
            if (item.getValid() == 2) {
                //2 = campo a vermelho
                viewHolder.editTextAnswer.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));

            } else if (item.getValid() == 3) {
                //3 = campo a vermelho
                viewHolder.editTextAnswer.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));

            } else if (item.getValid() == 1) {
                //1 = campo a preto
                viewHolder.editTextAnswer.setTextColor(ContextCompat.getColor(context, R.color.blackColorLetters));
            }


        } else {

            viewHolder.textViewUnit.setVisibility(View.GONE);
            viewHolder.editTextAnswer.setVisibility(View.GONE);
            viewHolder.checkboxAnswer.setVisibility(View.GONE);


            // With unit, answer and check box gone, the description takes the row's width through
            // weight 10.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.textViewDesc.getLayoutParams();
            params.weight = 10;     //this is layout_weight
            viewHolder.textViewDesc.setLayoutParams(params);

            viewHolder.textViewDesc.setTypeface(null, Typeface.BOLD);

        }


        // Check-box questions (kind 4) store their answer in the check box listener, so only text
        // questions get the watcher.
        if (item.idTipoPergunta != null) {
            if (item.idTipoPergunta != 4) {


                viewHolder.editTextAnswer.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {


                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The watcher also runs when code calls setText, so the flag is restored
                        // after the computed value is shown further down.
                        VirtualGymEditPhyEvalActivity.changed = true;

                        // A regex match counts as valid only if the text is not a placeholder. For
                        // example, "0" on an INT question is valid (1) when optional and flagged 3
                        // when required, even if the regex matches it.
                        if (s.toString().matches(item.regex) && (!s.toString().equals("0") && !s.toString().equals("-"))) {
                            //correct answer.

                            item.setAnswer(s.toString());
                            item.setValid(1);

                            viewHolder.editTextAnswer.setTextColor(ContextCompat.getColor(context, R.color.blackColorLetters));

                        } else if ((s.toString().equals("") && item.required == 0) ||
                                (s.toString().equals("0") && !item.inputType.equals("STRING") && item.required == 0) ||
                                (s.toString().equals("-") && item.inputType.equals("STRING") && item.required == 0)) {
                            item.setAnswer(s.toString());
                            item.setValid(1);

                            viewHolder.editTextAnswer.setTextColor(ContextCompat.getColor(context, R.color.blackColorLetters));

                        } else if (s.toString().equals("") && item.required == 1) {

                            item.setAnswer(s.toString());
                            item.setValid(3);

                            viewHolder.editTextAnswer.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));

                        } else if ((s.toString().equals("0") && !item.inputType.equals("STRING") && item.required == 1)) {

                            item.setAnswer(s.toString());
                            item.setValid(3);

                            viewHolder.editTextAnswer.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));

                        } else if ((s.toString().equals("-") && item.inputType.equals("STRING") && item.required == 1)) {

                            item.setAnswer(s.toString());
                            item.setValid(3);

                            viewHolder.editTextAnswer.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));
                        } else {
                            //wrong answer.

                            item.setAnswer(s.toString());
                            // Text that fails the regex and fits none of the placeholder cases is
                            // stored anyway, but marked 2 and shown in red.
                            item.setValid(2);

                            viewHolder.editTextAnswer.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));

                        }

                        // The new answer is published before the formulas are evaluated, so
                        // calculateformula reads this edit's value.
                        if (item.hasTag) {

                            VirtualGymEditPhyEvalActivity.tagValues.put(item.tag, item.getAnswer());
                            //ver se tem formula a funcionar com esta tag.
                            int index = 0;
                            // formulaListeners and formulaListenersVAF are always changed
                            // together, so index points to the EditText that belongs to vaf.
                            for (VariaveisAF vaf : formulaListenersVAF) {

                                if (vaf.hasFormula) {


                                    // Only formulas that name this tag exactly as %{tag} are
                                    // evaluated again; the others keep their shown value.
                                    if (vaf.formula.contains("%{" + item.tag + "}")) {

                                        BigDecimal result = calculateformula(vaf.formula, vaf.casasDecimais);

                                        if (result != null) {
                                            // A zero result and a formula that cannot be evaluated
                                            // both blank the dependent field; setting that text
                                            // runs the dependent row's own watcher, which may
                                            // publish its tag and update further formulas.
                                            if (result.compareTo(BigDecimal.ZERO) == 0) {

                                                formulaListeners.get(index).setText("");

                                            } else {

                                                formulaListeners.get(index).setText(String.valueOf(result));

                                            }
                                        } else {
                                            formulaListeners.get(index).setText("");
                                        }


                                    }

                                }

                                // index moves for every entry, formula or not, so it stays equal
                                // to the position in formulaListeners.
                                index++;
                            }
                        }

                    }
                });

            }
        }


        if (item.hasFormula) {

            // Formula fields are read-only; their value comes only from calculateformula.
            viewHolder.editTextAnswer.setEnabled(false);

            // A row bound again replaces its earlier field, so each formula is kept once.
            int bound = formulaListenersVAF.indexOf(item);
            if (bound < 0) {
                formulaListeners.add(viewHolder.editTextAnswer);
                formulaListenersVAF.add(item);
            } else {
                formulaListeners.set(bound, viewHolder.editTextAnswer);
            }

            //calcular e apresentar no edittext correspondente.

            BigDecimal result = calculateformula(item.formula, item.casasDecimais);

            if (result != null) {
                // A zero result is not shown, so the field keeps the stored answer set earlier for
                // kind 5, 6 and 7 rows.
                if (result.compareTo(BigDecimal.ZERO) == 0) {

                    //Não Mostrar

                } else {

                    //Mostrar

                    // Showing the computed value is no change of the user's.
                    boolean changed = VirtualGymEditPhyEvalActivity.changed;
                    viewHolder.editTextAnswer.setText(String.valueOf(result));
                    VirtualGymEditPhyEvalActivity.changed = changed;


                }
            }

        } else {
            viewHolder.editTextAnswer.setEnabled(true);
        }


        // The row's own tag is published after its formula is evaluated, so a formula reads only
        // values already in tagValues at that moment.
        if (item.hasTag) {

            VirtualGymEditPhyEvalActivity.tagValues.put(item.tag, item.getAnswer());

        }

        return view;
    }

    /**
     * Returns the formula's value rounded to casasDecimais places, or null when a tag has no value
     * or evaluation throws. For example, "%{a}+%{b}" with a = "2.345", b = "1" and 2 places gives
     * 3.345, rounded HALF_UP to 3.35.
     */
    private BigDecimal calculateformula(String formula, Integer casasDecimais) {

        ArrayList<String> formulaSplit = new ArrayList<>();

        //faz split e trata a formula

        String regex = "\\%\\{[^%{}]*\\}";
        // Each match is a %{name} token whose name holds no %, { or }; the name is kept without
        // the brackets.
        Matcher m = Pattern.compile(regex).matcher(formula);
        while (m.find()) {
            formulaSplit.add(m.group().replace("%{", "").replace("}", ""));
        }

        String formulaWithValues = formula;


        for (String s : formulaSplit) {

            // Tags missing from tagValues are left in place, and the check below then returns null
            // for them.
            if (VirtualGymEditPhyEvalActivity.tagValues.containsKey(s)) {

                formulaWithValues = formulaWithValues.replace("%{" + s + "}", VirtualGymEditPhyEvalActivity.tagValues.get(s));

            }

        }

        BigDecimal decimal = null;

        // Any leftover "%{" or "}" means a token was not resolved, so nothing is evaluated.
        if (formulaWithValues.contains("%{") || formulaWithValues.contains("}")) {

            return null;

        } else {


            try {
                Expression expression = new Expression(formulaWithValues);
                BigDecimal result = expression.eval();
                // setScale fixes the number of decimals; with casasDecimais 0, 22.5 becomes 23
                // under HALF_UP.
                decimal = result.setScale(casasDecimais, RoundingMode.HALF_UP);
            } catch (Exception e) {
            }
        }

        // Stays null when the expression throws, for example on text that is not a number.
        return decimal;
    }


    /**
     * Builds the text for the info toast: each known tag is replaced by its description with a
     * space on each side, and unknown tags stay as %{name}.
     */
    private String getFormulaToDisplay(String formula) {

        ArrayList<String> formulaSplit = new ArrayList<>();

        //faz split e trata a formula

        String regex = "\\%\\{[^%{}]*\\}";
        Matcher m = Pattern.compile(regex).matcher(formula);
        while (m.find()) {
            formulaSplit.add(m.group().replace("%{", "").replace("}", ""));
        }

        String formulaFinal = formula;


        for (String s : formulaSplit) {

            if (VirtualGymEditPhyEvalActivity.tagDescriptions.containsKey(s)) {

                formulaFinal = formulaFinal.replace("%{" + s + "}", " " + VirtualGymEditPhyEvalActivity.tagDescriptions.get(s) + " ");

            }

        }

        return formulaFinal;
    }


    /**
     * Holds the row's widgets, looked up once from the inflated view; each getView call makes its
     * own holder.
     */
    private class ViewHolder {

        TextView textViewDesc;
        TextView textViewUnit;
        CheckBox checkboxAnswer;
        EditText editTextAnswer;
        ImageButton imageButtonInfoFormula;


        public ViewHolder(View view) {
            textViewDesc = (TextView) view.findViewById(R.id.textViewDesc);
            textViewUnit = (TextView) view.findViewById(R.id.textViewUnit);
            checkboxAnswer = (CheckBox) view.findViewById(R.id.checkboxAnswer);
            editTextAnswer = (EditText) view.findViewById(R.id.editTextAnswer);
            imageButtonInfoFormula = (ImageButton) view.findViewById(R.id.imageButtonInfoFormula);
        }
    }
}
