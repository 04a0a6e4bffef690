/*
 * Overwrite choices: never, always, or when the local file is newer; toString returns the Chinese
 * label.
 */
package com.melsatix.s3.ks3.explorer.services;

public enum OverwriteRule {
  DO_NOT_OVERWRITE("不覆盖"),
  ALWAYS_OVERWRITE("覆盖"),
  OVERWRITE_WHEN_NEWER("如果本地文件较新则覆盖");

  private String desc;

  OverwriteRule(String desc) {
	this.desc = desc;
  }

  @Override
  public String toString() {
	return this.desc;
  }
}
