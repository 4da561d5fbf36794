/*
 * Checks a rule script for common syntax mistakes and returns the problems as newline-separated
 * text, or an empty string when none are found. checkValidate first uses parseValidateLine to
 * split the script into lines with comments removed, keeping each line's original 1-based number.
 * It then runs three checks in a fixed order over those lines: full-width punctuation outside
 * quotes, bracket and quote matching, and the shape of scope calls. All three append to one shared
 * StringBuilder through nextLine, so the order of the checks is the order of the messages.
 */
package kd.fi.bcm.common.util;

import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;

/**
 * 业务规则脚本语法分析
 */
public class BizRuleScriptAnalyzer {

	/**
	 * Set once by the constructor and read by checkValidate and parseValidateLine.
	 */
	private String	script;

	// 左括号
	private static final Set<Character>		leftBraket			= ImmutableSet.of('[', '{', '(');
	// 右括号
	private static final Set<Character>		rightBraket		= ImmutableSet.of(']', '}', ')');
	// 引号
	private static final Set<Character>		quotationMark	= ImmutableSet.of('"', '\'');
	// 反斜杠符号
	private static final Set<Character>		transMark			= ImmutableSet.of('\\');
	// 左右括号匹配map
	private static final Map<Character, Character>	braketMap			= new HashMap<>(8);
	static {
		// Entries go both ways, so a right bracket can name the left bracket it lacks, and a
		// popped left bracket can be compared with its expected right bracket.
		braketMap.put('[', ']');
		braketMap.put(']', '[');
		braketMap.put('(', ')');
		braketMap.put(')', '(');
		braketMap.put('{', '}');
		braketMap.put('}', '{');
	}

	public BizRuleScriptAnalyzer(String script) {
		this.script = script;
	}

	/**
	 * Returns an empty string for a null or blank script, and also when every line is blank or a
	 * comment.
	 */
	public String checkValidate() {
		if (script == null || script.trim().length() == 0) {
			return "";
		}
		// 过滤注释后的每行代码
		PairList<String, Integer> lines = parseValidateLine();
		if (lines.size() == 0) {
			return "";
		}
		StringBuilder msg = new StringBuilder();
		// 检查全角字符
		checkChinessPunctuation(msg, lines);
		// 检查括号
		checkBraket(msg, lines);
		// 检查scope
		checkScope(msg, lines);
		return msg.toString();
	}

	/**
	 * For each line, inspects the text after every "scope" and reports an error when a "(" is
	 * followed, after any spaces, by another "(". Example: "x = scope((a))" splits into "x = " and
	 * "((a))"; the segment starts with "(" and the rest, "(a))", starts with "(" too, so an error
	 * is reported. After the last occurrence, the check can look at the next one or two filtered
	 * lines, using count as the current line's index. If the call runs off the end of the script,
	 * a syntax error is reported instead.
	 */
	private void checkScope(StringBuilder msg, PairList<String, Integer> lines) {
		int count = 0;
		for (Pair<String, Integer> l : lines.toList()) {
			String lineStr = l.p1;
			int scopeNum = getScopeNum(lineStr);
			// String.split drops trailing empty strings, so when "scope" ends the line the array
			// has only scopeNum entries and control goes to the else branch at 96.
			String[] lineStrArr = l.p1.split("scope");
			for (int i = 1; i <= scopeNum; i++) {
				if (i == scopeNum) {
					if (lineStrArr.length > scopeNum && !StringUtils.isEmpty(lineStrArr[scopeNum].trim())) {
						String lastStrFirstChar = lineStrArr[scopeNum].trim().substring(0, 1);
						if ("(".equals(lastStrFirstChar)) {
							String lastStr = lineStrArr[scopeNum].trim().substring(1).trim();
							if (StringUtils.isNotEmpty(lastStr)) {
								if ("(".equals(lastStr.substring(0, 1))) {
									nextLine(msg);
									msg.append(String.format(ResManager.loadKDString("第%d行scope后不能连续跟两个'(';", "BizRuleScriptAnalyzer_4", "fi-bcm-common", new Object[0]), l.p2));
								}
							} else {//scope()后无内容时
								// "scope(" ends the line, so the next filtered line must not open
								// with another "(".
								if (count + 1 >= lines.size()) {
									nextLine(msg);
									msg.append(String.format(ResManager.loadKDString("第%d行scope语法错误;", "BizRuleScriptAnalyzer_5", "fi-bcm-common", new Object[0]), l.p2));
								} else {
									String nextTwoLineStr = lines.toList().get(count + 1).p1.trim().substring(0, 1);
									if ("(".equals(nextTwoLineStr)) {
										nextLine(msg);
										msg.append(String.format(ResManager.loadKDString("第%d行scope后不能连续跟两个'(';", "BizRuleScriptAnalyzer_4", "fi-bcm-common", new Object[0]), l.p2));
									}
								}
							}
						}
					} else {//scope后无内容时
						// "scope" ends the line: if the next line is only "(", the line after it
						// is checked as well, e.g. "scope", "(", "(" spread over three lines.
						if (count + 1 >= lines.size()) {
							nextLine(msg);
							msg.append(String.format(ResManager.loadKDString("第%d行scope语法错误;", "BizRuleScriptAnalyzer_5", "fi-bcm-common", new Object[0]), l.p2));
						} else {
							String firstCharAfterScope = lines.toList().get(count + 1).p1.trim().substring(0, 1);
							if ("(".equals(firstCharAfterScope)) {
								String nextLineStr = lines.toList().get(count + 1).p1.trim().substring(1).trim();
								if (StringUtils.isNotEmpty(nextLineStr)) {
									if ("(".equals(nextLineStr.substring(0, 1))) {
										nextLine(msg);
										msg.append(String.format(ResManager.loadKDString("第%d行scope后不能连续跟两个'(';", "BizRuleScriptAnalyzer_4", "fi-bcm-common", new Object[0]), l.p2));
									}
								} else {
									if (count + 2 >= lines.size()) {
										nextLine(msg);
										msg.append(String.format(ResManager.loadKDString("第%d行scope语法错误;", "BizRuleScriptAnalyzer_5", "fi-bcm-common", new Object[0]), l.p2));
									} else {
										String nextTwoLineStr = lines.toList().get(count + 2).p1.trim().substring(0, 1);
										if ("(".equals(nextTwoLineStr)) {
											nextLine(msg);
											msg.append(String.format(ResManager.loadKDString("第%d行scope后不能连续跟两个'(';", "BizRuleScriptAnalyzer_4", "fi-bcm-common", new Object[0]), l.p2));
										}
									}
								}
							}
						}
					}
				} else {
					// Segment between this occurrence and the next one.
					String firstChar = lineStrArr[i].trim().substring(0, 1);
					if ("(".equals(firstChar)) {
						String scopeLineStr = lineStrArr[i].trim().substring(1).trim();
						if (StringUtils.isNotEmpty(scopeLineStr)) {
							scopeLineStr = scopeLineStr.substring(0, 1);
							if ("(".equals(scopeLineStr)) {
								nextLine(msg);
								msg.append(String.format(ResManager.loadKDString("第%d行scope后不能连续跟两个'(';", "BizRuleScriptAnalyzer_4", "fi-bcm-common", new Object[0]), l.p2));
							}
						}
					}
				}
			}
			count++;
		}
	}

	/**
	 * Counts occurrences by removing each "scope" and dividing the lost length by 5:
	 * "scope(a)+scope(b)" has 17 chars and 7 after removal, giving 10 / 5 = 2. Names that contain
	 * the word, such as scope1, count too.
	 */
	private int getScopeNum(String lineStr) {
		int length = lineStr.length();
		int lengthNew = lineStr.replace("scope", "").length();
		return (length - lengthNew) / 5;
	}

	/*
	 * 判断括号是否匹配
	 */
	public void checkBraket(StringBuilder msg, PairList<String, Integer> lines) {
		Stack<Pair<Character, Integer>> braket = new Stack<>();
		Stack<Pair<Character, Integer>> quotationMarkStack = new Stack<>();
		lineLoop:
		for (Pair<String, Integer> l : lines.toList()) {
			char[] chars = l.p1.toCharArray();
			int size = chars.length;
			for (int i = 0; i < size; i++) {
				// Outside a string, a backslash skips the next char, so the escaped "(" in a regex
				// such as /\(/ is not counted as a bracket.
				if (transMark.contains(chars[i]) && quotationMarkStack.isEmpty()) {
					i++;
				} else if (quotationMark.contains(chars[i]) && (i == 0 || (i > 0 && chars[i - 1] != '\\'))) {
					if (quotationMarkStack.isEmpty()) {
						quotationMarkStack.push(Pair.onePair(chars[i], l.p2));
					} else if (quotationMarkStack.lastElement().p1.equals(chars[i])) {
						quotationMarkStack.pop();
					} else {
						char lastElement = quotationMarkStack.lastElement().p1;
						if ((lastElement == '"') && chars[i] == '\'' || (lastElement == '\'') && chars[i] == '"') {
							continue;
						}
						nextLine(msg);
						msg.append(String.format(ResManager.loadKDString("第%1$d行缺少%s与之匹配的符号%2$s;", "BizRuleScriptAnalyzer_0", "fi-bcm-common", new Object[0]), l.p2, chars[i], chars[i]));
						// Clearing the bracket stack before leaving keeps the end-of-scan loop
						// from also reporting brackets that are still open; the quote stack is
						// kept, so an open string is still reported.
						braket.clear();
						break lineLoop;
					}
				} else if (quotationMarkStack.isEmpty()) {
					if (leftBraket.contains(chars[i])) {
						braket.push(Pair.onePair(chars[i], l.p2));
					} else if (rightBraket.contains(chars[i])) {
						if (braket.isEmpty()) {
							nextLine(msg);
							msg.append(String.format(ResManager.loadKDString("第%1$d行缺少%s与之匹配的符号%2$s;", "BizRuleScriptAnalyzer_0", "fi-bcm-common", new Object[0]), l.p2, chars[i], braketMap.get(chars[i])));
							braket.clear();
							break lineLoop;
						}
						Pair<Character, Integer> p = braket.pop();
						// The popped left bracket's partner must equal this char: "(]" pops '('
						// whose partner ')' is not ']', so an error is reported.
						if (braketMap.get(p.p1) != chars[i]) {
							nextLine(msg);
							msg.append(String.format(ResManager.loadKDString("第%1$d行缺少%s与之匹配的符号%2$s;", "BizRuleScriptAnalyzer_0", "fi-bcm-common", new Object[0]), l.p2, chars[i], braketMap.get(chars[i])));
							braket.clear();
							break lineLoop;
						}
					}
				}
			}
		}

		if (!braket.isEmpty()) {
			// Stack iteration runs from the bottom, so the oldest unclosed bracket is reported
			// first.
			braket.forEach(l -> {
				nextLine(msg);
				msg.append(String.format(ResManager.loadKDString("第%1$d行缺少%2$s与之匹配的符号%3$s", "BizRuleScriptAnalyzer_3", "fi-bcm-common", new Object[0]), l.p2, l.p1, braketMap.get(l.p1)));
			});
		}
		if (!quotationMarkStack.isEmpty()) {
			quotationMarkStack.forEach(l -> {
				nextLine(msg);
				msg.append(String.format(ResManager.loadKDString("第%1$d行缺少%2$s与之匹配的符号%3$s", "BizRuleScriptAnalyzer_3", "fi-bcm-common", new Object[0]), l.p2, l.p1, l.p1));
			});
		}
	}

	/**
	 * Adds a separator only when something has already been written, so the result never starts
	 * with a newline.
	 */
	private void nextLine(StringBuilder msg) {
		if (msg.length() > 0) {
			msg.append("\n");
		}
	}

	/*
	 * 检查中文标点符号
	 */
	private void checkChinessPunctuation(StringBuilder msg, PairList<String, Integer> lines) {
		StringBuilder lineMsg = new StringBuilder();
		Stack<Pair<Character, Integer>> quotationMarkStack = new Stack<>();
		lines.forEach(l -> {
			// One builder is reused for every line (the lambda can only capture effectively final
			// locals), so it is reset here.
			lineMsg.setLength(0);
			char[] chars = l.p1.toCharArray();
			int size = chars.length;
			for (int i = 0; i < size; i++) {
				// A quote of the other kind inside a string falls through and is skipped by the
				// empty-stack test below.
				if (quotationMark.contains(chars[i])) {
					if (quotationMarkStack.isEmpty()) {
						quotationMarkStack.push(Pair.onePair(chars[i], l.p2));
						continue;
					} else if (quotationMarkStack.lastElement().p1.equals(chars[i])) {
						quotationMarkStack.pop();
						continue;
					}
				}
				if (quotationMarkStack.isEmpty() && ChineseUtil.isChinesePunctuation(chars[i])) {
					lineMsg.append(String.format(ResManager.loadKDString("第%1$d字符%2$s为全角字符;", "BizRuleScriptAnalyzer_1", "fi-bcm-common", new Object[0]), i + 1, chars[i]));
				}
			}
			if (lineMsg.length() > 0) {
				nextLine(msg);
				msg.append(String.format(ResManager.loadKDString("第%d行", "BizRuleScriptAnalyzer_2", "fi-bcm-common", new Object[0]), l.p2));
				msg.append(lineMsg);
			}

		});

	}

	/*
	 * 将代码分行并去除注释
	 */
	private PairList<String, Integer> parseValidateLine() {
		StringBuilder line = new StringBuilder();
		int lineNumber = 1;
		char preChar = ' ';
		boolean isLineAnnotationSign = false;
		boolean isValidateChar = false;
		PairList<String, Integer> plist = new PairList<>();
		Stack<String> areaAnnotationStack = new Stack<>();
		for (char c : script.toCharArray()) {
			isValidateChar = false;
			// A newline ends a line comment. Blank lines are dropped but still advance lineNumber,
			// so messages point at lines of the original script; kept text is untrimmed, so a CRLF
			// line keeps its '\r'.
			if (c == '\n') {
				isLineAnnotationSign = false;
				String temp = line.toString().trim();
				if (temp.length() > 0 && !"\r".equals(temp)) {
					plist.addPair(line.toString(), lineNumber);
				}
				lineNumber++;
				line.setLength(0);
			} else if ('/' == preChar && c == '*') {
				areaAnnotationStack.push("left");
				if (line.length() > 0) {
					line.deleteCharAt(line.length() - 1);
				}
			} else if (c == '/' && preChar == '/' && !isAreaAnnotationSign(areaAnnotationStack)) {
				if (line.length() > 0) {
					line.deleteCharAt(line.length() - 1);
				}
				isLineAnnotationSign = true;
			} else if (preChar == '*' && c == '/' && isAreaAnnotationSign(areaAnnotationStack)) {
				areaAnnotationStack.pop();
			} else if (!isAreaAnnotationSign(areaAnnotationStack) && !isLineAnnotationSign) {
				isValidateChar = true;
			}
			if (isValidateChar) {
				line.append(c);
			}
			preChar = c;
		}
		// Keeps a final line that has no trailing newline.
		if (line.length() > 0) {
			plist.addPair(line.toString(), lineNumber);
		}
		return plist;
	}

	/**
	 * True while at least one block comment is open; the stack only ever holds "left".
	 */
	private boolean isAreaAnnotationSign(Stack<String> areaAnnotationStack) {
		return !areaAnnotationStack.isEmpty() && areaAnnotationStack.peek().equals("left");
	}

	/**
	 * Runs the analyzer on a sample with comments, scope calls, quoted brackets and a regex with
	 * an escaped bracket, and prints both the script and the result.
	 */
	public static void main(String[] args) {
		String content = "//如需写注释，请在每行以“//”开头。\n" + "var params = new Array(Account[\"QCF39222\"].base());//定义数组，把限定科目作为参数，也可以不放\n" + "params.push(Account[\"QCF392\"].base());//可以往数组中追加\n" + "params.push(C1[\"C1QB137010101\"].base());//可以往数组中追加\n"
				+ "var scope1 = scope(params);//数组作为scope参数\n" + "var scope2 = \n" + "    scope(Account[\"QCF39222\"].base());//直接把成员对象作为scope\n" + "if(\"我\" === \"\" /*我*/){\n" + "  var b = \"('v()'\";\n" + "  var a = b+a+\")\";\n"
				+ "  var c = b+a+\")\";\n" + "}/**\n" + "/*\n" + "*/ \n";
		String content2 = "let s = \"(123\";\r\n" + "let a = s.replace(/\\(/g,\"\");";
		content += content2;
		BizRuleScriptAnalyzer analyzer = new BizRuleScriptAnalyzer(content);
		System.out.println(content);
		System.out.println(analyzer.checkValidate());
	}
}
