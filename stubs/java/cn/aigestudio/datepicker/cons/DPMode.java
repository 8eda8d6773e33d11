// Stand-in for the AigeStudio DatePicker library (cn.aigestudio.datepicker.cons.DPMode), which no
// registry serves: the picking mode of its DatePicker (one date).
package cn.aigestudio.datepicker.cons;

public enum DPMode {
	SINGLE
}
